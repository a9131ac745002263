/*
 * Pairs a ledger with its statement rows between opening and closing figures, plus debit and
 * credit totals; months may be absent.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class LedgerStatementDto(
    val ledger: LedgerDto,
    val from: String?,
    val to: String?,
    val opening: Double,
    val rows: List<StatementRowDto>,
    val closing: Double,
    @SerializedName("total_debit") val totalDebit: Double,
    @SerializedName("total_credit") val totalCredit: Double,
    val months: List<StatementMonthDto>? = null
)
