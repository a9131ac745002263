/*
 * Describes one priced quotation line, with snake_case JSON keys mapped to its fields through
 * Gson's SerializedName.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Prices and quantity are Doubles here, unlike the string totals in the quote.
 */
data class SalesQuoteLineDto(
    @SerializedName("product_id") val productId: String? = null,
    @SerializedName("unit_price") val unitPrice: Double = 0.0,
    @SerializedName("offer_discount") val offerDiscount: Double = 0.0,
    val offer: String? = null,
    val quantity: Double = 0.0,
    val total: Double = 0.0,
)
