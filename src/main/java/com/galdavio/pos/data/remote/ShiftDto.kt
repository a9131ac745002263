/*
 * Shift record read from JSON, with @SerializedName mapping snake_case keys onto camelCase fields.
 * It holds the opening float, cash sales, UPI sales, petty expenses and an expected drawer total
 * as separate numbers, and nothing here computes one from the others.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Fields that are nullable or have defaults, such as customerCashCollected, cashRefunds and
 * leftOpen, allow for keys missing from the payload, and status stays a raw string with no enum
 * check.
 */
data class ShiftDto(
    val id: String,
    @SerializedName("counter_code")
    val counterCode: String?,
    @SerializedName("cashier_name")
    val cashierName: String?,
    @SerializedName("opening_cash_float")
    val openingCashFloat: Double,
    @SerializedName("cash_sales")
    val cashSales: Double,
    @SerializedName("upi_sales")
    val upiSales: Double,
    @SerializedName("petty_cash_expenses")
    val pettyCashExpenses: Double,
    @SerializedName("customer_cash_collected")
    val customerCashCollected: Double? = null,
    @SerializedName("cash_refunds")
    val cashRefunds: Double? = null,
    @SerializedName("expected_cash_in_drawer")
    val expectedCashInDrawer: Double,
    val status: String,
    @SerializedName("start_time")
    val startTime: String?,
    val counter: String? = null,
    val branch: String? = null,
    @SerializedName("left_open")
    val leftOpen: Boolean? = null,
    @SerializedName("shop_day")
    val shopDay: String? = null,
    @SerializedName("counter_name")
    val counterName: String? = null,
    @SerializedName("cashier_is_owner")
    val cashierIsOwner: Boolean? = null
)
