package com.galdavio.pos.ui.billing

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Exposes the search query of a BillingUiState flow through SearchQueryCollector, emitting once
 * per upstream state, repeated values included.
 */
internal class SearchQueryFlow(
    private val flow: Flow<BillingUiState>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(SearchQueryCollector(collector))
    }
}
