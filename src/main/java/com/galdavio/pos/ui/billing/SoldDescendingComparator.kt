/*
 * Orders ProductCacheEntity values by sold30d with the arguments swapped, so a product with 12
 * sorts before one with 5.
 */
package com.galdavio.pos.ui.billing

import com.galdavio.pos.data.local.entities.ProductCacheEntity

import java.util.Comparator

import kotlin.comparisons.compareValues

class SoldDescendingComparator<T>() : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int = compareValues(
        (b as ProductCacheEntity).sold30d, (a as ProductCacheEntity).sold30d,
    )  // High sold first
}
