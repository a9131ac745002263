/*
 * Request body for recording a shift expense; category defaults to PETTY_EXPENSE, and the category
 * and ledger ids are optional.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class ShiftExpenseRequest(
    val amount: Double,
    val category: String = "PETTY_EXPENSE",
    val reason: String = "",
    @SerializedName("category_id")
    val categoryId: String? = null,
    @SerializedName("ledger_id")
    val ledgerId: String? = null
)
