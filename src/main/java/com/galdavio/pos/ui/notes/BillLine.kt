package com.galdavio.pos.ui.notes

/** One line on the bill as sold — what can still come back, and out of how much. */
data class BillLine(
    val id: String,           // the bill line's id
    val name: String,
    val sold: Double,         // qty sold on this bill
    val returned: Double,     // qty already returned
    val taxable: Double       // taxable value sold
) {
    /** What's left to return on this bill, never below zero. */
    val left: Double get() = (sold - returned).coerceAtLeast(0.0)
}
