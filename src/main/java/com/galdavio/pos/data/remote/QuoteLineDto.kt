/*
 * Holds one quote line's taxable value, its CGST, SGST and IGST amounts and total, read from JSON.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class QuoteLineDto(
    @SerializedName("product_id") val productId: String,
    @SerializedName("taxable_value") val taxableValue: Double = 0.0,
    val cgst: Double = 0.0,
    val sgst: Double = 0.0,
    val igst: Double = 0.0,
    val total: Double = 0.0,
)
