package com.galdavio.pos.data.remote

/** A ledger balance reported at year close. */
data class YearCloseLedgerDto(
    val ledger: String,
    val nature: String,
    val balance: Double,
)
