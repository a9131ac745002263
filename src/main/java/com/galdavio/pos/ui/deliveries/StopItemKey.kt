/*
 * Maps a list index to its item's key by calling key on items[index].
 */
package com.galdavio.pos.ui.deliveries

class StopItemKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
