/*
 * One price list entry: a product reference, an optional unit, and a price applying from a minimum
 * quantity.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class PriceListItemDto(
    val id: String? = null,
    val product: String,
    @SerializedName("product_name") val productName: String? = null,
    val unit: String? = null,
    @SerializedName("unit_name") val unitName: String? = null,
    @SerializedName("min_quantity") val minQuantity: String = "1",
    val price: String,
)
