package com.galdavio.pos.ui.billing

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Exposes the selected category of a BillingUiState flow through SelectedCategoryCollector,
 * emitting once per upstream state, nulls included.
 */
internal class SelectedCategoryFlow(
    private val flow: Flow<BillingUiState>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        flow.collect(SelectedCategoryCollector(collector))
    }
}
