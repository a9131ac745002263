/*
 * For each collector, starts a fresh collection of upstream and routes every state through a new
 * InventoryFilterCollector that wraps that collector.
 */
package com.galdavio.pos.ui.backoffice

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class InventoryFilterFlow(private val upstream: Flow<BackOfficeUiState>) : kotlinx.coroutines.flow.Flow<kotlin.Pair<String, Boolean>> {
    override suspend fun collect(collector: FlowCollector<Pair<String, Boolean>>) {
        upstream.collect(
            InventoryFilterCollector(collector)
        )
    }
}
