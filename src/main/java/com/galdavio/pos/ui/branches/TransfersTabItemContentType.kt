package com.galdavio.pos.ui.branches

import com.galdavio.pos.data.remote.TransferDto

// Maps a lazy list index to the content type of the item at that index.
class TransfersTabItemContentType(
  private val contentType: Function1<Any?, Any?>,
  private val items: List<TransferDto>,
) : Function1<Int, Any?> {
  /**
   * An index outside items makes get throw, as for keys.
   */
  public override operator fun invoke(index: Int): Any? = contentType(items.get(index))
}
