/*
 * Holds the aggregate totals of an inventory insights report, mapping snake_case JSON keys to
 * properties through Gson's SerializedName.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Every property has a default, so InsightsDto can build an empty summary with
 * InsightSummaryDto(); days defaults to 90.
 */
data class InsightSummaryDto(
    val days: Int = 90,
    val items: Int = 0,
    val revenue: Double = 0.0,
    @SerializedName("cost_of_sales") val costOfSales: Double = 0.0,
    val margin: Double = 0.0,
    @SerializedName("stock_value") val stockValue: Double = 0.0,
    @SerializedName("dead_stock_items") val deadStockItems: Int = 0,
    @SerializedName("dead_stock_value") val deadStockValue: Double = 0.0,
    @SerializedName("a_items") val aItems: Int = 0
)
