package com.galdavio.pos.ui.components

import com.galdavio.pos.ui.accounts.AccountDates

/**
 * A period to report on: the fixed calendar-month and financial-year presets, plus [CUSTOM].
 */
enum class PeriodPreset(val label: String) {
    THIS_MONTH("This month"),
    LAST_MONTH("Last month"),
    THIS_YEAR("This financial year"),
    LAST_YEAR("Last financial year"),
    CUSTOM("Custom");

    /** The built-in (from, to) range of this preset; [CUSTOM] has none. */
    fun range(): Pair<String, String>? = when (this) {
        // Ranges are recomputed from today on every call, so a stored range maps back to a preset
        // only while they still match.
        THIS_MONTH -> AccountDates.monthStart(0) to AccountDates.today()
        LAST_MONTH -> AccountDates.monthStart(1) to AccountDates.monthEnd(1)
        THIS_YEAR -> AccountDates.financialYearStart() to AccountDates.today()
        LAST_YEAR -> lastFinancialYearRange()
        CUSTOM -> null
    }

    companion object {
        /** The preset whose built-in range matches [from]..[to], or [CUSTOM] if none does. */
        fun of(from: String, to: String): PeriodPreset =
            entries.firstOrNull { it != CUSTOM && it.range() == (from to to) } ?: CUSTOM
    }
}
