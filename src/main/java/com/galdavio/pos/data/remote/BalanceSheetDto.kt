/*
 * Holds a balance sheet as Gson reads it, mapping snake_case JSON keys onto camelCase properties.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Only asOf is declared nullable.
 */
data class BalanceSheetDto(
    @SerializedName("as_of") val asOf: String?,
    val liabilities: List<BsGroupDto>,
    val assets: List<BsGroupDto>,
    @SerializedName("total_liabilities") val totalLiabilities: Double,
    @SerializedName("total_assets") val totalAssets: Double,
    @SerializedName("closing_stock") val closingStock: Double,
    val balanced: Boolean,
)
