/*
 * Maps one end-of-shift review from snake_case JSON keys onto Kotlin properties through Gson's
 * SerializedName annotations, keeping the money fields as strings and the optional flags as
 * nullable values. Callers read parsed amounts through the accessor methods rather than the raw
 * strings.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * End-of-shift review.
 *
 * Amounts arrive as raw strings; the *Value accessors below parse them,
 * falling back to 0.0 when a value is not a number.
 */
data class ReviewShiftDto(
    val id: String,
    val status: String = "",
    val cashier: String = "",
    @SerializedName("start_time") val startTime: String? = null,
    @SerializedName("end_time") val endTime: String? = null,
    @SerializedName("opening_cash_float") val openingCashFloat: String = "0",
    @SerializedName("cash_sales") val cashSales: String = "0",
    @SerializedName("upi_sales") val upiSales: String = "0",
    @SerializedName("card_sales") val cardSales: String = "0",
    @SerializedName("credit_sales") val creditSales: String = "0",
    @SerializedName("cash_collected") val cashCollected: String = "0",
    @SerializedName("cash_drops") val cashDrops: String = "0",
    @SerializedName("petty_expenses") val pettyExpenses: String = "0",
    val refunds: String = "0",
    @SerializedName("expected_cash") val expectedCash: String = "0",
    @SerializedName("counted_cash") val countedCash: String? = null,
    val difference: String = "0",
    val notes: String = "",
    val movements: List<DrawerMovementDto> = emptyList(),
    // Optional; null when absent
    @SerializedName("left_open") val leftOpen: Boolean? = null,
    @SerializedName("shop_day") val shopDay: String? = null,
    @SerializedName("closed_by") val closedBy: String? = null,
    @SerializedName("short_charged_to") val shortChargedTo: String? = null,
    @SerializedName("cashier_is_owner") val cashierIsOwner: Boolean? = null,
) {
    /**
     * A value such as "1250.50" parses to 1250.5, while an empty string or text such as "n/a"
     * gives 0.0, so a malformed amount reads the same as a real zero.
     */
    fun cashSalesValue(): Double = cashSales.toDoubleOrNull() ?: 0.0
    fun upiSalesValue(): Double = upiSales.toDoubleOrNull() ?: 0.0
    fun cardSalesValue(): Double = cardSales.toDoubleOrNull() ?: 0.0
    fun creditSalesValue(): Double = creditSales.toDoubleOrNull() ?: 0.0
    fun expectedValue(): Double = expectedCash.toDoubleOrNull() ?: 0.0
    /**
     * Unlike the other accessors, this one has no 0.0 fallback: both a null countedCash and a
     * non-numeric one yield null.
     */
    fun countedValue(): Double? = countedCash?.toDoubleOrNull()
    /**
     * Returns the stored difference as given; it is not recomputed from expected and counted cash.
     */
    fun differenceValue(): Double = difference.toDoubleOrNull() ?: 0.0
    fun openingFloatValue(): Double = openingCashFloat.toDoubleOrNull() ?: 0.0
}
