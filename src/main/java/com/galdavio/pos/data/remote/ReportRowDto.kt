package com.galdavio.pos.data.remote

/** One row of a report breakdown. [id] may be null. */
data class ReportRowDto(
    val id: String?,
    val name: String,
    val amount: Double
)
