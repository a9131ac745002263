package com.galdavio.pos.ui.accounts

/**
 * One opening party row. Editable: a name, a phone, an amount and the
 * bills backing that amount.
 */
data class OpeningPartyInput(
    val partyId: String? = null,
    val name: String = "",
    val phone: String = "",
    val amount: String = "",
    /** Pending bills backing this amount. */
    val bills: List<OpeningBillInput> = emptyList(),
)
