/*
 * Turns an item-to-content-type function into a lookup by index in a fixed list.
 */
package com.galdavio.pos.ui.sales

private class ItemContentTypeAt(
  private val contentType: (Any?) -> Any?,
  private val items: List<*>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
