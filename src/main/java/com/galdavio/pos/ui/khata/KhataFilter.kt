/*
 * Defines the ledger filter choices, each paired with its display label.
 */
package com.galdavio.pos.ui.khata

enum class KhataFilter(val label: String) {
    ALL("All"), TO_COLLECT("Owe you"), TO_PAY("You owe"), OVERDUE("Overdue"),
    CUSTOMERS("Customers"), SUPPLIERS("Suppliers"),
}
