/*
 * Request body for one goods receipt line; only productId and quantity are required, and
 * @SerializedName sets the snake_case JSON keys.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class GoodsReceiptLineRequest(
    @SerializedName("product_id")   val productId: String,
    val quantity: Double,
    val rate: Double? = null,
    @SerializedName("batch_number") val batchNumber: String = "",
    @SerializedName("expiry_date")  val expiryDate: String? = null,
)
