package com.galdavio.pos.ui.counters

/** Maps an item index to the caller's key for the item at that index. */
class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException, and key must return non-null.
     */
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
