package com.galdavio.pos.ui.billing

/** A returnable invoice line: what was sold minus what already came back. */
data class ReturnLineUi(
    val invoiceItemId: String,
    val name: String,
    val soldQuantity: Double,
    val returnedQuantity: Double,
    val unitAmount: Double = 0.0
) {
    /**
     * Clamped at zero: sold 2, returned 3 gives 0, not -1.
     */
    val remaining: Double get() = (soldQuantity - returnedQuantity).coerceAtLeast(0.0)
}
