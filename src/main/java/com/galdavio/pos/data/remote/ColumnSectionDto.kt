package com.galdavio.pos.data.remote

/** A P&L section: rows, per-column totals and a grand total. */
data class ColumnSectionDto(
    val key: String,
    val title: String,
    val rows: List<ColumnRowDto>,
    val totals: List<Double>,
    val total: Double,
)
