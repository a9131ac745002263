/*
 * Orders Pair values by their second element as a lowercased String, so "apple" sorts before
 * "Banana".
 */
package com.galdavio.pos.ui.billing

import java.util.Comparator

import kotlin.comparisons.compareValues

class CategoryNameComparator<T>() : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int = compareValues(
        ((a as Pair<*, *>).second as String).lowercase(),
        ((b as Pair<*, *>).second as String).lowercase(),
    )
}
