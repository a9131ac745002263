/*
 * Holds one ledger's name and amount, with an id that may be null.
 */
package com.galdavio.pos.data.remote

data class BsLedgerDto(
    val id: String?,
    val name: String,
    val amount: Double,
)
