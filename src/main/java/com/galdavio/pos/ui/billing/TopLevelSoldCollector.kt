package com.galdavio.pos.ui.billing

import com.galdavio.pos.data.local.entities.ProductCacheEntity
import kotlinx.coroutines.flow.FlowCollector

/**
 * For each product list, emits whether any product with no parentId has a sold30d above zero; an
 * empty list gives false.
 */
internal class TopLevelSoldCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<List<ProductCacheEntity>> {
    override suspend fun emit(value: List<ProductCacheEntity>) {
        collector.emit(value.any { it.sold30d > 0 && it.parentId == null })
    }
}
