package com.galdavio.pos.data.remote

/**
 * One statement month's debit, credit and closing balance.
 */
data class StatementMonthDto(
    val month: String,
    val debit: Double = 0.0,
    val credit: Double = 0.0,
    val closing: Double = 0.0
)
