package com.galdavio.pos.ui.orders

/** Totals of a backend quote. */
internal data class QuotedTotals(
    val taxable: Double,
    val cgst: Double,
    val sgst: Double,
    val igst: Double,
    val cess: Double,
    val total: Double
)
