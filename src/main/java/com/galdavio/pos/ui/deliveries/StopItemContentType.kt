/*
 * Maps a list index to its item's content type by passing that item to contentType.
 */
package com.galdavio.pos.ui.deliveries

class StopItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
