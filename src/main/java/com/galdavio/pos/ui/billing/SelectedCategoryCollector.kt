package com.galdavio.pos.ui.billing

import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards each state's selected category, which may be null, to the wrapped collector.
 */
internal class SelectedCategoryCollector(
    private val collector: FlowCollector<String?>,
) : FlowCollector<BillingUiState> {
    override suspend fun emit(value: BillingUiState) {
        collector.emit(value.selectedCategory)
    }
}
