package com.galdavio.pos.data.remote

// Aggregate top-level ledger: opening and closing balances per head.
data class GstCreditLedger(
    val source: String? = null,
    val opening: GstHeads4? = null,
    val closing: GstHeads4? = null,
)
