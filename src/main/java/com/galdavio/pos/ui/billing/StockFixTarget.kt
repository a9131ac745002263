package com.galdavio.pos.ui.billing

/** An item whose stock is to be corrected. */
data class StockFixTarget(
    val productId: String,
    val name: String,
    val uom: String,
    val currentStock: Double
)
