package com.galdavio.pos.ui.branches

// Default content type for lazy list items: none.
object TransfersTabNullContentType : Function1<Any?, Any?> {
  /**
   * Null for every item gives all rows one shared content type.
   */
  public override operator fun invoke(it: Any?): Void? {
    return null
  }
}
