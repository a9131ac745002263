package com.galdavio.pos.ui.backoffice

/** Maps a list index to the key of the item at that index. */
internal fun <T> itemKeyAt(key: (T) -> Any, items: List<T>): (Int) -> Any {
    // An index outside items throws when the key is asked for.
    return { index: Int -> key(items[index]) }
}
