package com.galdavio.pos.ui.accounts

/** One voucher line; the amounts are kept as the entered text. */
data class VoucherLineInput(
    val ledgerId: String? = null,
    val debit: String = "",
    val credit: String = "",
)
