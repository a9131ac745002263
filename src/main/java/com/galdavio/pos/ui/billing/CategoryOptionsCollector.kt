/*
 * Turns each product list into (categoryId, categoryName) pairs sorted by name and forwards them
 * to the wrapped collector.
 */
package com.galdavio.pos.ui.billing

import com.galdavio.pos.data.local.entities.ProductCacheEntity
import kotlinx.coroutines.flow.FlowCollector

internal class CategoryOptionsCollector(
    private val collector: FlowCollector<List<Pair<String, String>>>,
) : FlowCollector<List<ProductCacheEntity>> {
    override suspend fun emit(value: List<ProductCacheEntity>) {
        // Products without a category id are dropped, and for a repeated id the first product's
        // name is kept.
        collector.emit(
            value
                .mapNotNull { p -> p.categoryId?.let { it to p.categoryName } }
                .distinctBy { it.first }
                .sortedBy { it.second },
        )
    }
}
