package com.galdavio.pos.ui.accounts

/** Pre-fill values for an entry form: type, money account, rows, from/to and amount. */
private class Prefill(
    val type: String,
    val money: String?,
    val rows: List<PrefillRow>,
    val from: String?,
    val to: String?,
    val amount: String,
)
