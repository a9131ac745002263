/*
 * Holds one price-list entry: a product's price from a minimum quantity, with a unitId that may be
 * null.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class CachedPriceItem(
    @SerializedName("product_id") val productId: String,
    @SerializedName("unit_id") val unitId: String?,
    @SerializedName("min_quantity") val minQuantity: Double,
    val price: Double,
)
