/*
 * One product row of a stock valuation report, with Gson mapping snake_case JSON keys through
 * SerializedName.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Only productId is non-null; all other fields are nullable with null defaults, so readers must
 * handle missing values.
 */
data class StockValuationRowDto(
    @SerializedName("product_id") val productId: String,
    val name: String? = null,
    val category: String? = null,
    val uom: String? = null,
    val quantity: Double? = null,
    val value: Double? = null,
    @SerializedName("unit_cost") val unitCost: Double? = null,
    val negative: Boolean? = null,
)
