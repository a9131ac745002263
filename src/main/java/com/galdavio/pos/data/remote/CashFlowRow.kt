/*
 * One labelled cash flow line inside a group, with its amount kept as text.
 */
package com.galdavio.pos.data.remote

data class CashFlowRow(
    val group: String,
    val label: String,
    val amount: String,
)
