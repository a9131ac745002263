package com.galdavio.pos.ui.accounts

/**
 * Every field has a default, so PrefillRow() builds an empty row with no ledger and a blank amount.
 */
data class PrefillRow(val ledgerId: String? = null, val amount: String = "")
