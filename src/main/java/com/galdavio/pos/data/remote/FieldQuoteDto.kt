package com.galdavio.pos.data.remote

/** Quote-pricing response: priced lines and totals (nullable). */
data class FieldQuoteDto(
    val lines: List<FieldQuoteLine>? = null,
    val totals: Map<String, Double>? = null,
)
