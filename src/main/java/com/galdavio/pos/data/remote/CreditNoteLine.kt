/*
 * Holds one credit note line: an item name, its quantity and its amount.
 */
package com.galdavio.pos.data.remote

data class CreditNoteLine(
    val name: String,
    val quantity: Double,
    val amount: Double
)
