package com.galdavio.pos.ui.backoffice

/** Which items the stock list shows: every item, those at or below their reorder level, or none left. */
enum class InventoryStockFilter(val label: String) {
    All("All"),
    LowStock("Low stock"),
    OutOfStock("Out of stock"),
}
