/*
 * Same adapter for keys: it fetches items[index], then applies key to that item.
 */
package com.galdavio.pos.ui.ewaybill

class ItemKeyAt<T>(
    private val key: Function1<T, Any?>,
    private val items: List<T>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int,): Any? = key.invoke(items[index])

}
