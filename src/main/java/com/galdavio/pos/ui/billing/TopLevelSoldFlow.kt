package com.galdavio.pos.ui.billing

import com.galdavio.pos.data.local.entities.ProductCacheEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps a product-list flow to one Boolean per list through TopLevelSoldCollector, and each call to
 * collect collects the upstream flow again.
 */
internal class TopLevelSoldFlow(
    private val flow: Flow<List<ProductCacheEntity>>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(TopLevelSoldCollector(collector))
    }
}
