/*
 * Labelled chart point whose value arrives as text.
 */
package com.galdavio.pos.data.remote

data class TodayChartPoint(val label: String = "", val value: String = "0", val count: Int = 0) {
    /**
     * A non-numeric value such as "n/a" gives 0.0.
     */
    fun amount(): Double = value.toDoubleOrNull() ?: 0.0
}
