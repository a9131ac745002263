/*
 * Maps an index to the key of the item there; out-of-range indexes throw.
 */
package com.galdavio.pos.ui.khata

class StatementTabItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
