package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

// Goods Receipt Note DTO.

data class GoodsReceiptDto(
    val id: String,
    val number: String? = null,
    val date: String? = null,
    val vendor: String? = null,
    @SerializedName("vendor_name") val vendorName: String? = null,
    val branch: String? = null,
    @SerializedName("challan_number") val challanNumber: String? = null,
    val status: String? = null,
    @SerializedName("status_label") val statusLabel: String? = null,
    @SerializedName("purchase_order") val purchaseOrder: String? = null,
    val value: Double? = null,
    val items: List<GoodsReceiptItemDto>? = null
)
