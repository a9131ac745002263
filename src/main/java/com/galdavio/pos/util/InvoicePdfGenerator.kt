package com.galdavio.pos.util

import android.graphics.Paint

/**
 * Truncate [text] with a trailing "…" so it renders within [width] px at
 * the paint's current size.
 */
internal fun ellipsize(text: String, paint: Paint, width: Float): String {
    if (paint.measureText(text) <= width) return text
    var end = text.length
    // Removes one character at a time. If even "…" alone is too wide, only "…" is returned.
    while (end > 0 && paint.measureText(text.substring(0, end) + "…") > width) end--
    return text.substring(0, end) + "…"
}
