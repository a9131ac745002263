package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/** One ledger's bank-reconciliation overview. */
data class BankOverviewDto(
    @SerializedName("ledger_id") val ledgerId: String,
    val ledger: String,
    @SerializedName("account_last4") val accountLast4: String? = null,
    @SerializedName("book_balance") val bookBalance: Double = 0.0,
    @SerializedName("statement_balance") val statementBalance: Double? = null,
    @SerializedName("statement_as_of") val statementAsOf: String? = null,
    @SerializedName("to_match") val toMatch: Int = 0,
    val matched: Int = 0,
)
