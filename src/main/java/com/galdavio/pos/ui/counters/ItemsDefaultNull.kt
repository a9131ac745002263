package com.galdavio.pos.ui.counters

/** Default per-item lambda of `items` that returns null for every item. */
object ItemsDefaultNull : (Any?) -> Any? {
    /**
     * The argument is ignored, so every item maps to the same null.
     */
    override fun invoke(@Suppress("UNUSED_PARAMETER") it: Any?): Any? = null
}
