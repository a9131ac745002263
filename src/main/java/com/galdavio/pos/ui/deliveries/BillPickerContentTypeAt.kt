/*
 * Turns an item-level content-type function into an index-based one by looking up items[index].
 */
package com.galdavio.pos.ui.deliveries

import com.galdavio.pos.data.remote.TripCandidateDto

class BillPickerContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<TripCandidateDto>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
