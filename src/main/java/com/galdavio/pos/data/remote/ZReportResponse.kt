package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Response model for the Z report (shift close summary).
 */
data class ZReportResponse(
    @SerializedName("shift_id") val shiftId: String,
    @SerializedName("counter_code") val counterCode: String,
    val cashier: String,
    @SerializedName("start_time") val startTime: String,
    @SerializedName("end_time") val endTime: String,

    // Financials
    @SerializedName("opening_cash_float") val openingCashFloat: Double,
    @SerializedName("cash_sales") val cashSales: Double,
    @SerializedName("upi_sales") val upiSales: Double,
    @SerializedName("card_sales") val cardSales: Double,
    @SerializedName("khata_sales") val khataSales: Double,
    @SerializedName("customer_cash_collected") val customerCashCollected: Double,
    @SerializedName("petty_cash_expenses") val pettyCashExpenses: Double,
    @SerializedName("cash_refunds") val cashRefunds: Double,
    @SerializedName("cash_drops") val cashDrops: Double = 0.0,
    @SerializedName("other_cash_movements") val otherCashMovements: Double = 0.0,

    // Audit
    @SerializedName("expected_cash_in_drawer") val expectedCashInDrawer: Double,
    @SerializedName("actual_cash_counted") val actualCashCounted: Double,
    @SerializedName("discrepancy_amount") val discrepancyAmount: Double,
    val status: String,
    val notes: String,

    // Context
    @SerializedName("counter_name") val counterName: String? = null,
    @SerializedName("closed_by") val closedBy: String? = null,
    @SerializedName("shop_day") val shopDay: String? = null,
    @SerializedName("charged_to") val chargedTo: String? = null
)
