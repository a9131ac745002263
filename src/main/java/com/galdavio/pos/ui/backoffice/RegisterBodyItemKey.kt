package com.galdavio.pos.ui.backoffice

/** Resolves the key of the item at a lazy list index. */
class RegisterBodyItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * Index must lie within items, otherwise the lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
