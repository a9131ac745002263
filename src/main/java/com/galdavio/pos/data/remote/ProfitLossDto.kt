/*
 * Holds a profit and loss report decoded by Gson, with SerializedName mapping the snake_case JSON
 * keys. Income and expense groups are ReportSectionDto sections, while stock, cost and profit
 * figures are single Double amounts.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Only the from and to bounds are nullable, and no property has a default value.
 */
data class ProfitLossDto(
    val from: String?,
    val to: String?,
    val sales: ReportSectionDto,
    @SerializedName("direct_incomes") val directIncomes: ReportSectionDto,
    @SerializedName("opening_stock") val openingStock: Double,
    val purchases: ReportSectionDto,
    @SerializedName("direct_expenses") val directExpenses: ReportSectionDto,
    @SerializedName("closing_stock") val closingStock: Double,
    @SerializedName("cost_of_goods_sold") val costOfGoodsSold: Double,
    @SerializedName("gross_profit") val grossProfit: Double,
    @SerializedName("indirect_incomes") val indirectIncomes: ReportSectionDto,
    @SerializedName("indirect_expenses") val indirectExpenses: ReportSectionDto,
    @SerializedName("net_profit") val netProfit: Double,
)
