package com.galdavio.pos.ui.counters

/** Maps an item index to the caller's content type for the item at that index. */
class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException before contentType runs.
     */
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
