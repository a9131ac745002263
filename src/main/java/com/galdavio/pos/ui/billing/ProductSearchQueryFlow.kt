/*
 * Maps the billing UI state stream to its search query, emitting once for every upstream state,
 * even when the query is unchanged.
 */
package com.galdavio.pos.ui.billing

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ProductSearchQueryFlow(private val upstream: Flow<BillingUiState>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect { state -> collector.emit(state.searchQuery) }
    }
}
