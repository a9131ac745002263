package com.galdavio.pos.ui.backoffice

import com.galdavio.pos.data.local.entities.ProductCacheEntity

import kotlinx.coroutines.flow.FlowCollector

internal class CategoriesCollector(
    private val collector: FlowCollector<List<Pair<String, String>>>,
) : FlowCollector<List<ProductCacheEntity>> {
    /**
     * Products without a category id are dropped; for a repeated id the first product's name is
     * kept before CategorySortComparator orders them.
     */
    override suspend fun emit(value: List<ProductCacheEntity>) =
        collector.emit(value
            .mapNotNull { p -> p.categoryId?.let { it to p.categoryName } }
            .distinctBy { (categoryId, _) -> categoryId }
            .sortedWith(CategorySortComparator()))
}
