package com.galdavio.pos.ui.billing

/**
 * Default per-item function for the tab list: always returns null.
 */
object TabsRowNoKey : Function1<Any, Nothing?> {
    /**
     * Ignores its argument; every index yields null.
     */
    override fun invoke(idx: Any): Nothing? = null
}
