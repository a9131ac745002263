/*
 * Holds one priced line of a quote-pricing response; Gson maps the snake_case keys product_id,
 * product_name and unit_price onto these fields.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable, so callers must handle any value being absent.
 */
data class FieldQuoteLine(
    @SerializedName("product_id") val productId: String? = null,
    @SerializedName("product_name") val productName: String? = null,
    val uom: String? = null,
    val quantity: Double? = null,
    @SerializedName("unit_price") val unitPrice: Double? = null,
    val discount: Double? = null,
    val offer: String? = null,
    val total: Double? = null,
)
