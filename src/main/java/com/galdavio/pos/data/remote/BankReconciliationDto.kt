/*
 * Carries one ledger's bank reconciliation as read by Gson: annotated fields map snake_case JSON
 * keys, and the rest use their own names.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Backticks let the keyword import name a property while the JSON key stays import; the statement
 * balance, its date and the import may be null.
 */
data class BankReconciliationDto(
    @SerializedName("ledger_id") val ledgerId: String,
    val ledger: String,
    @SerializedName("book_balance") val bookBalance: Double,
    @SerializedName("statement_balance") val statementBalance: Double?,
    @SerializedName("statement_as_of") val statementAsOf: String?,
    @SerializedName("unmatched_statement_total") val unmatchedStatementTotal: Double,
    @SerializedName("unmatched_book_total") val unmatchedBookTotal: Double,
    val counts: BankCountsDto,
    val `import`: BankImportResultDto?,
    @SerializedName("statement_lines") val statementLines: List<BankStatementLineDto>,
    @SerializedName("unmatched_book") val unmatchedBook: List<BankBookLineDto>,
)
