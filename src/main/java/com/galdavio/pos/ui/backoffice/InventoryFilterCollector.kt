/*
 * Reduces each back-office UI state to a pair of the inventory search query and the low-stock-only
 * flag.
 */
package com.galdavio.pos.ui.backoffice

import kotlinx.coroutines.flow.FlowCollector

class InventoryFilterCollector(private val downstream: FlowCollector<Pair<String, Boolean>>) : FlowCollector<BackOfficeUiState> {
    override suspend fun emit(value: BackOfficeUiState) {
        val query = value.inventorySearchQuery
        // Emits once per incoming state, even when the pair is unchanged.
        downstream.emit(Pair(query, value.inventoryFilterLowStockOnly))
    }
}
