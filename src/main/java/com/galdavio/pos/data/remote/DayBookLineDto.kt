/*
 * One voucher line, posting a debit and a credit amount against a named ledger.
 */
package com.galdavio.pos.data.remote

data class DayBookLineDto(
    val ledger: String,
    val debit: Double,
    val credit: Double,
)
