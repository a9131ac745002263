package com.galdavio.pos.ui.backoffice

/** Maps a list index to the content type of the item at that index. */
internal fun <T> itemContentTypeAt(contentType: (T) -> Any?, items: List<T>): (Int) -> Any? {
    // Null content types are allowed. An out-of-range index throws.
    return { index: Int -> contentType(items[index]) }
}
