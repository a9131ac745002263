/*
 * Carries a multi-column balance sheet: liability and asset rows, with their totals kept as lists
 * of doubles rather than single numbers.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class ColumnsBsDto(
    val columns: List<ColumnDto>,
    val liabilities: List<ColumnRowDto>,
    val assets: List<ColumnRowDto>,
    @SerializedName("total_liabilities") val totalLiabilities: List<Double>,
    @SerializedName("total_assets") val totalAssets: List<Double>,
)
