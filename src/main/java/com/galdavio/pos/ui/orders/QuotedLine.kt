package com.galdavio.pos.ui.orders

/** One line of a backend quote. */
internal data class QuotedLine(
    val unitPrice: Double,
    val discount: Double,
    val offer: String,
    val taxRate: Double,
    val total: Double
)
