package com.galdavio.pos.data.remote

/** A report block: a title, its rows and a [total]. */
data class ReportSectionDto(
    val title: String,
    val rows: List<ReportRowDto>,
    val total: Double
)
