/*
 * Account balance totals as Doubles: cash in hand, bank, receivables, payables, and month sales,
 * expenses and purchases; SerializedName maps the snake_case keys.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class AccountsSummaryDto(
    @SerializedName("cash_in_hand") val cashInHand: Double,
    val bank: Double,
    val receivables: Double,
    val payables: Double,
    @SerializedName("month_sales") val monthSales: Double,
    @SerializedName("month_expenses") val monthExpenses: Double,
    @SerializedName("month_purchases") val monthPurchases: Double
)
