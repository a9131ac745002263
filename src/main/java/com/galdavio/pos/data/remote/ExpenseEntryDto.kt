/*
 * Represents one recorded expense as read from JSON, with snake-case keys mapped by
 * @SerializedName and most descriptive fields nullable.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class ExpenseEntryDto(
    val id: String = "",
    @SerializedName("expense_date") val expenseDate: String = "",
    @SerializedName("category_name") val categoryName: String? = null,
    @SerializedName("paid_to") val paidTo: String? = null,
    @SerializedName("payment_mode") val paymentMode: String? = null,
    val amount: String = "0",
    val notes: String? = null,
    @SerializedName("credit_ledger_name") val creditLedgerName: String? = null,
    @SerializedName("counter_name") val counterName: String? = null,
)
