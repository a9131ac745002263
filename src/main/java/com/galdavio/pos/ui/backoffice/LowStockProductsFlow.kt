/*
 * Wraps a flow of product lists so that each upstream list is passed on holding only the products
 * flagged needsReorder, sorted by name without regard to case.
 */
package com.galdavio.pos.ui.backoffice

import com.galdavio.pos.data.local.entities.ProductCacheEntity

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class LowStockProductsFlow(
    private val upstream: Flow<List<ProductCacheEntity>>,
) : Flow<List<ProductCacheEntity>> {
    override suspend fun collect(collector: FlowCollector<List<ProductCacheEntity>>) =
        upstream.collect {
            collector.emit(
                it.filter { p -> p.needsReorder }
                    .sortedBy { p -> p.name.lowercase() })
        }
}
