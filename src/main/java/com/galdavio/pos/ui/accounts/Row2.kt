package com.galdavio.pos.ui.accounts

/**
 * Every field has a default, so Row2() builds an empty row with no ledger and a blank amount.
 */
data class Row2(val ledgerId: String? = null, val amount: String = "")
