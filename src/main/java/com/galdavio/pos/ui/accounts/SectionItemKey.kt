package com.galdavio.pos.ui.accounts

/** Section keys — applies [key] to the item of [items] at `index`. */
private class SectionItemKey(val key: (Any?) -> Any, val items: List<Any?>) : (Int) -> Any {
    /**
     * index must be within items. Out of range, the list throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
