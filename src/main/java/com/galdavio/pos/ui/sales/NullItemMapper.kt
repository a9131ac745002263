/*
 * A function that ignores its argument and always returns null.
 */
package com.galdavio.pos.ui.sales

private object NullItemMapper : (Any?) -> Any? {
  override fun invoke(p1: Any?): Any? = null
}
