/*
 * Wraps another comparator and, only when it reports a tie, compares ProductCacheEntity names
 * lowercased, so it can chain after an ordering such as sales count.
 */
package com.galdavio.pos.ui.billing

import com.galdavio.pos.data.local.entities.ProductCacheEntity

import java.util.Comparator

import kotlin.comparisons.compareValues

/** Ties sort by name (case-insensitive). */
class NameThenByComparator<T>(private val previousComparator: java.util.Comparator<Any>) : java.util.Comparator<Any> {
    override fun compare(a: Any, b: Any): Int {
        val byPrevious = previousComparator.compare(a, b)
        // Both arguments must be ProductCacheEntity once the tie-break is reached.
        return if (byPrevious != 0) byPrevious else
            compareValues((a as ProductCacheEntity).name.lowercase(), (b as ProductCacheEntity).name.lowercase())
    }
}
