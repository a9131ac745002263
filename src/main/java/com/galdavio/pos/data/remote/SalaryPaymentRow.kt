/*
 * Holds one salary payment record with a numeric amount and an optional account.
 */
package com.galdavio.pos.data.remote

data class SalaryPaymentRow(
    val id: String,
    val date: String,
    val amount: Double,
    val account: String = "",
    val signed: Boolean = false,
)
