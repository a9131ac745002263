/*
 * Turns a per-item contentType function into an index lookup over items, and an out-of-range index
 * throws.
 */
package com.galdavio.pos.ui.ewaybill

class ItemContentTypeAt<T>(
    private val contentType: Function1<T, Any?>,
    private val items: List<T>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int,): Any? = contentType.invoke(items[index])

}
