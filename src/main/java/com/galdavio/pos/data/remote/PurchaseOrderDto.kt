package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

// ─────────── Purchase Orders ──────────────────────────────────

data class PurchaseOrderDto(
    val id: String,
    val number: String,
    val vendor: String,
    @SerializedName("vendor_name") val vendorName: String,
    @SerializedName("vendor_phone") val vendorPhone: String?,
    val branch: String? = null,
    val reference: String? = null,
    @SerializedName("branch_name") val branchName: String,
    @SerializedName("order_date") val orderDate: String,
    @SerializedName("expected_date") val expectedDate: String?,
    val status: String,
    val notes: String,
    val items: List<OrderLineDto>,
    val total: String,
)
