/*
 * Payroll gross, net, paid and due amounts, each defaulting to zero.
 */
package com.galdavio.pos.data.remote

data class PayrollTotals(
    val gross: Double = 0.0,
    val net: Double = 0.0,
    val paid: Double = 0.0,
    val due: Double = 0.0
)
