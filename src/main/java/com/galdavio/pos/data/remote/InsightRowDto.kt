package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/** Per-item analytics row. */
data class InsightRowDto(
    val id: String,
    val name: String,
    val category: String = "",
    val uom: String = "",
    val sold: Double = 0.0,
    val revenue: Double = 0.0,
    @SerializedName("cost_of_sales") val costOfSales: Double? = null,
    val margin: Double? = null,
    @SerializedName("margin_pct") val marginPct: Double? = null,
    val stock: Double = 0.0,
    @SerializedName("stock_value") val stockValue: Double? = null,
    @SerializedName("days_since_sale") val daysSinceSale: Int? = null,
    @SerializedName("sell_through") val sellThrough: Double = 0.0,
    @SerializedName("days_left") val daysLeft: Int? = null,
    val abc: String? = null
)
