package com.galdavio.pos.ui.accounts

/**
 * Totals are recomputed on every read and skip accounts marked for removal; accounts 500 + stock
 * 200 + customers 100 − suppliers 300 gives capital 500.
 */
data class OpeningsUiState(
    val loading: Boolean = true,
    val saving: Boolean = false,
    val error: String? = null,
    val cash: String = "",
    val bank: String = "",
    val upiId: String = "",
    /** Current stock value entry (money). */
    val stock: String = "",
    /** Item-stock roll-up shown on the stock row. */
    val stockEstimate: Double = 0.0,
    val customers: List<OpeningPartyInput> = emptyList(),
    val suppliers: List<OpeningPartyInput> = emptyList(),
    /** Pre-filled account rows; editable opening, removable. */
    val accounts: List<OpeningAccountInput> = emptyList(),
    val locked: Boolean = false,
) {
    /**
     * Blank or unparsable text such as "abc" counts as 0.0, so partly typed entries never break
     * the totals.
     */
    private fun num(s: String): Double = s.toDoubleOrNull() ?: 0.0

    /** Opening assets — kept account openings + stock entry + customer receivables. */
    val have: Double
        get() = accounts.filter { !it.remove }.sumOf { num(it.opening) } +
            num(stock) + customers.sumOf { num(it.amount) }

    /** Opening owed to suppliers. */
    val owe: Double get() = suppliers.sumOf { num(it.amount) }

    /** Capital: what is had minus what is owed. */
    val capital: Double get() = have - owe
}
