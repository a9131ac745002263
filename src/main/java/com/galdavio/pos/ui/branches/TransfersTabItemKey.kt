package com.galdavio.pos.ui.branches

import com.galdavio.pos.data.remote.TransferDto

// Maps a lazy list index to the key of the item at that index.
class TransfersTabItemKey(
  private val key: Function1<Any?, Any?>,
  private val items: List<TransferDto>,
) : Function1<Int, Any?> {
  /**
   * The index must lie within items, or get throws.
   */
  public override operator fun invoke(index: Int): Any? = key(items.get(index))
}
