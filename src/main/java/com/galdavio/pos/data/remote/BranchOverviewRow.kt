/*
 * Describes one branch's daily, monthly, stock, shift, drawer-cash, incoming and outgoing figures;
 * Gson annotations map snake_case JSON keys onto camelCase properties.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Sales, stock value and drawer cash are kept as strings, while bill, reorder, shift, incoming and
 * outgoing counts are integers.
 */
data class BranchOverviewRow(
    @SerializedName("branch_id") val branchId: String,
    val name: String,
    val code: String,
    @SerializedName("is_warehouse") val isWarehouse: Boolean,
    @SerializedName("today_sales") val todaySales: String,
    @SerializedName("today_bills") val todayBills: Int,
    @SerializedName("month_sales") val monthSales: String,
    @SerializedName("stock_value") val stockValue: String,
    @SerializedName("items_to_reorder") val itemsToReorder: Int,
    @SerializedName("open_shifts") val openShifts: Int,
    @SerializedName("cash_in_drawers") val cashInDrawers: String,
    val incoming: Int,
    val outgoing: Int,
)
