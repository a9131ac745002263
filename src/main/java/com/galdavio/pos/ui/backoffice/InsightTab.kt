package com.galdavio.pos.ui.backoffice

/**
 * Tabs of the back-office insights view, each with its display title.
 *
 * - [ORDER] ..... what to order.
 * - [DEAD] ..... stock that is not selling.
 * - [MOVERS] .... fast and slow movers.
 * - [MARGIN] .... margins.
 */
internal enum class InsightTab(val title: String) {
    /**
     * Declared first, so OVERVIEW leads entries and has ordinal zero.
     */
    OVERVIEW("Overview"),
    ORDER("What to order"),
    DEAD("Not selling"),
    MOVERS("Fast & slow"),
    MARGIN("Margins"),
}
