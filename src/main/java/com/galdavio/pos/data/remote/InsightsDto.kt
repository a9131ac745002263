package com.galdavio.pos.data.remote

/** Inventory insights report: a summary plus per-item rows. */
data class InsightsDto(
    val summary: InsightSummaryDto = InsightSummaryDto(),
    val items: List<InsightRowDto> = emptyList()
)
