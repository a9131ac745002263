/*
 * Groups the days and pay series, each an empty list by default.
 */
package com.galdavio.pos.data.remote

data class TodayCharts(
    val days: List<TodayChartPoint> = emptyList(),
    val pay: List<TodayChartPoint> = emptyList()
)
