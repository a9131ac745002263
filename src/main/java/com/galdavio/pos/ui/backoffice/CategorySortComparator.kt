/*
 * Orders pairs by their String second element, ignoring case.
 */
package com.galdavio.pos.ui.backoffice

internal class CategorySortComparator : Comparator<Pair<*, String>> {
    override fun compare(a: Pair<*, String>, b: Pair<*, String>) =
        compareValues(a.second.lowercase(), b.second.lowercase())
}
