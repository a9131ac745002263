package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/** A batch row. */
data class BatchDto(
    val id: String,
    @SerializedName("product_id") val productId: String,
    @SerializedName("product_name") val productName: String,
    val uom: String = "",
    @SerializedName("batch_number") val batchNumber: String,
    @SerializedName("expiry_date") val expiryDate: String? = null,
    @SerializedName("mfg_date") val mfgDate: String? = null,
    val mrp: Double? = null,
    val quantity: Double = 0.0,
    @SerializedName("days_left") val daysLeft: Int? = null,
)
