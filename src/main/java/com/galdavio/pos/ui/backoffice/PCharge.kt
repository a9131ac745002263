package com.galdavio.pos.ui.backoffice

/** Tax & Charges row (ledger + amount + deduct flag). */
data class PCharge(
    val ledgerId: String? = null,
    val amount: String = "",
    val minus: Boolean = false
)
