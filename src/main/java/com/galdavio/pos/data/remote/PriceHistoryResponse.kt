/*
 * Wraps a price history reply; summary is null when the reply has none.
 */
package com.galdavio.pos.data.remote

data class PriceHistoryResponse(val summary: PriceSummaryDto? = null)
