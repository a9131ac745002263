package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/** Request body for creating a goods receipt. */
data class CreateGoodsReceiptRequest(
    @SerializedName("vendor_id")  val vendorId: String,
    @SerializedName("branch_id")  val branchId: String? = null,
    val date: String? = null,
    @SerializedName("challan_number") val challanNumber: String = "",
    val notes: String = "",
    @SerializedName("client_uuid") val clientUuid: String,
    val items: List<GoodsReceiptLineRequest>,
)
