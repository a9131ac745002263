package com.galdavio.pos.data.remote

/** A capital ledger that can take a share of the year's profit or loss. */
data class YearCapitalLedgerDto(val id: String, val name: String)
