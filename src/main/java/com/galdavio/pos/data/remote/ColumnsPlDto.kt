/*
 * Groups a multi-column P&L: its columns, its sections, and lines keyed by string, each with a
 * list of amounts.
 */
package com.galdavio.pos.data.remote

data class ColumnsPlDto(
    val columns: List<ColumnDto>,
    val sections: List<ColumnSectionDto>,
    val lines: Map<String, List<Double>>,
)
