/*
 * Holds one day's dashboard snapshot for Gson, nesting sales, credit, owed balances, attention and
 * staff groups; @SerializedName maps snake_case JSON keys.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Only charts is nullable, so every other group is typed as required.
 */
data class TodayDto(
    val date: String,
    val sales: TodaySales,
    @SerializedName("credit_given") val creditGiven: TodayPair,
    @SerializedName("cash_in_drawers") val cashInDrawers: Double,
    @SerializedName("open_shifts") val openShifts: Int,
    @SerializedName("customers_owe") val customersOwe: TodayOwed,
    @SerializedName("suppliers_owed") val suppliersOwed: TodayOwed,
    val attention: TodayAttention,
    val staff: TodayStaff,
    val charts: TodayCharts? = null,
)
