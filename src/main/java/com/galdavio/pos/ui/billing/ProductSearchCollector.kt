/*
 * Turns each search query into product results from the local product cache and writes them into
 * the billing UI state.
 */
package com.galdavio.pos.ui.billing

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class ProductSearchCollector(private val model: BillingViewModel) : FlowCollector<String> {
    override suspend fun emit(query: String) {
            // Queries shorter than two characters clear the results without calling the DAO.
            if (query.length >= 2) {
                val results = model.database.productCacheDao().searchProducts(query)
                model._uiState.update { it.copy(searchResults = results) }
            } else {
                model._uiState.update { it.copy(searchResults = emptyList()) }
            }
    }
}
