/*
 * One product row in a conversion order's used or made list.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * A null unitCost keeps an unknown cost apart from zero.
 */
data class ConversionRowDto(
    @SerializedName("product_id") val productId: String,
    val name: String,
    val uom: String = "",
    val quantity: Double = 0.0,
    @SerializedName("unit_cost") val unitCost: Double? = null
)
