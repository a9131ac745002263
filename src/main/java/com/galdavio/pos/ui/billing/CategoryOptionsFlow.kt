/*
 * Wraps a product-list flow so that each list it emits reaches the collector as category pairs,
 * mapped by CategoryOptionsCollector.
 */
package com.galdavio.pos.ui.billing

import com.galdavio.pos.data.local.entities.ProductCacheEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class CategoryOptionsFlow(
    private val flow: Flow<List<ProductCacheEntity>>,
) : Flow<List<Pair<String, String>>> {
    override suspend fun collect(collector: FlowCollector<List<Pair<String, String>>>) {
        // Each call to collect starts a new collection of the upstream flow.
        flow.collect(CategoryOptionsCollector(collector))
    }
}
