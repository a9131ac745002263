package com.galdavio.pos.ui.sales

/** Key generator closing over the item list. */
private class ItemKeyAt(
  private val key: (Any?) -> Any,
  private val items: List<*>,
) : (Int) -> Any {
  /**
   * Index must lie within items, or the list lookup throws.
   */
  override fun invoke(index: Int): Any = key(items[index])
}
