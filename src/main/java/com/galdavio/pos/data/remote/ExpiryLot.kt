/*
 * Holds one batch-level expiry record, mapping snake_case JSON keys onto camelCase properties
 * through Gson's SerializedName annotations.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Quantity, returnable and value are typed as strings rather than numbers, while the bill item and
 * bill number are nullable.
 */
data class ExpiryLot(
    @SerializedName("batch_id") val batchId: String,
    @SerializedName("product_id") val productId: String,
    val product: String,
    @SerializedName("batch_number") val batchNumber: String,
    @SerializedName("expiry_date") val expiryDate: String,
    @SerializedName("days_left") val daysLeft: Int,
    val quantity: String,
    val returnable: String,
    @SerializedName("bill_item_id") val billItemId: String?,
    @SerializedName("bill_number") val billNumber: String?,
    val value: String,
)
