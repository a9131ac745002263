/*
 * Keeps products whose name, barcode or SKU contains the trimmed query, ignoring case. When the
 * pair's Boolean is true, it also keeps only products flagged for reorder. A blank query matches
 * every product.
 */
package com.galdavio.pos.ui.backoffice

import com.galdavio.pos.data.local.entities.ProductCacheEntity

internal fun filterInventoryProducts(products: List<ProductCacheEntity>, pair: Pair<String, Boolean>): List<ProductCacheEntity> {
    val (query, lowStockOnly) = pair
    val trimmed = query.trim()
    return products.filter { product ->
        val matchesText = trimmed.isBlank() ||
            product.name.contains(trimmed, true) ||
            product.barcode.contains(trimmed, true) ||
            product.sku.contains(trimmed, true)
        val matchesReorder = !lowStockOnly || product.needsReorder
        matchesText && matchesReorder
    }
}
