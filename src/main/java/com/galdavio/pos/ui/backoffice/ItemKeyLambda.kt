/*
 * Maps a list index to the key its item yields.
 */
package com.galdavio.pos.ui.backoffice

internal class ItemKeyLambda(
  private val key: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = key(items[index])
}
