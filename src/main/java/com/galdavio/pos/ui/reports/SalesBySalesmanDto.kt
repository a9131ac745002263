/*
 * Gson-mapped sales-by-salesman response: rows plus overall sales and commission totals as
 * strings.
 */
package com.galdavio.pos.ui.reports

import com.google.gson.annotations.SerializedName

data class SalesBySalesmanDto(
    val rows: List<SalesBySalesmanRow>? = null,
    @SerializedName("total_sales") val totalSales: String? = null,
    @SerializedName("total_commission") val totalCommission: String? = null,
)
