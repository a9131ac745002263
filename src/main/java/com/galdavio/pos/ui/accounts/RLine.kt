package com.galdavio.pos.ui.accounts

/** One ledger line with its debit and credit amounts. */
private data class RLine(
    val ledgerId: String? = null,
    val debit: String = "",
    val credit: String = "",
)
