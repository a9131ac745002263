/*
 * Describes one line of a transfer, decoded by Gson into the items list of TransferDto.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Quantities arrive as strings, and receivedQuantity and expiryDate may be null.
 */
data class TransferItemDto(
    val id: String,
    val product: String,
    @SerializedName("product_name") val productName: String,
    val uom: String,
    @SerializedName("unit_name") val unitName: String,
    val quantity: String,
    @SerializedName("base_quantity") val baseQuantity: String,
    @SerializedName("received_quantity") val receivedQuantity: String?,
    @SerializedName("batch_number") val batchNumber: String,
    @SerializedName("expiry_date") val expiryDate: String?,
)
