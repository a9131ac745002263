package com.galdavio.pos.ui.theme

/**
 * App-wide text-size preference, applied as a uniform multiplier on
 * density.fontScale (so every sp value and Material component scales;
 * dp-sized elements stay put).
 */
enum class TextSize(val key: String, val scale: Float) {
    /**
     * 14.sp at SMALL renders at about 13.02 sp-equivalent.
     */
    SMALL("small", 0.93f),
    NORMAL("normal", 1.0f),
    LARGE("large", 1.13f);

    companion object {
        /**
         * A null or unknown stored key falls back to NORMAL instead of failing.
         */
        fun of(key: String?): TextSize = entries.firstOrNull { it.key == key } ?: NORMAL
    }
}
