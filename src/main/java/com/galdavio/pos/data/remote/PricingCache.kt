/*
 * Bundles cached price lists and schemes with a string-keyed map read from "branch_price_lists".
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class PricingCache(
    @SerializedName("price_lists") val priceLists: List<CachedPriceList>,
    @SerializedName("branch_price_lists") val branchPriceLists: Map<String, String>,
    val schemes: List<CachedScheme>,
)
