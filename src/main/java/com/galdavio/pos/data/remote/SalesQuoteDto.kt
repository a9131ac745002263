package com.galdavio.pos.data.remote

// A structured quotation: its priced lines and the totals as raw strings.
data class SalesQuoteDto(
    val lines: List<SalesQuoteLineDto> = emptyList(),
    val totals: Map<String, String> = emptyMap(),
)
