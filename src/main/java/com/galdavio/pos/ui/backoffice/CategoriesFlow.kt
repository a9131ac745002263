package com.galdavio.pos.ui.backoffice

import com.galdavio.pos.data.local.entities.ProductCacheEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each collector starts its own pass over upstream, and every upstream value is handed to a new
 * CategoriesCollector that wraps that collector.
 */
class CategoriesFlow(private val upstream: Flow<List<ProductCacheEntity>>) : kotlinx.coroutines.flow.Flow<List<kotlin.Pair<String, String>>> {
    override suspend fun collect(collector: FlowCollector<List<kotlin.Pair<String, String>>>) {
        upstream.collect(CategoriesCollector(collector))
    }
}
