/*
 * Turns an item-level key function into an index-based one; an index outside items throws.
 */
package com.galdavio.pos.ui.deliveries

import com.galdavio.pos.data.remote.TripCandidateDto

class BillPickerKeyAt(
    private val key: (Any) -> Any,
    private val items: List<TripCandidateDto>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
