/*
 * Groups named ledger amounts under one heading; total is carried as given, not computed here.
 */
package com.galdavio.pos.data.remote

data class BsGroupDto(
    val group: String,
    val ledgers: List<BsLedgerDto>,
    val total: Double,
)
