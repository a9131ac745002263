/*
 * Groups price records: the last one, the lowest within twelve months, and a list by supplier.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class PriceSummaryDto(
    val last: PriceLastDto? = null,
    @SerializedName("lowest_12m") val lowest12m: PriceLastDto? = null,
    @SerializedName("by_supplier") val bySupplier: List<PriceLastDto>? = null,
)
