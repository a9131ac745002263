/*
 * Gson serializes this petty-expense body, using the snake_case keys from SerializedName.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Only categoryId, amount and expenseDate lack defaults; paymentMode defaults to CASH_DRAWER.
 */
data class PettyExpenseRequest(
    @SerializedName("category_id") val categoryId: String,
    val amount: Double,
    @SerializedName("payment_mode") val paymentMode: String = "CASH_DRAWER",
    @SerializedName("paid_to") val paidTo: String = "",
    val notes: String = "",
    @SerializedName("expense_date") val expenseDate: String,
)
