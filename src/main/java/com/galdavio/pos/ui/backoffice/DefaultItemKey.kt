package com.galdavio.pos.ui.backoffice

// Default lambda for list items: yields null for every item.
internal object DefaultItemKey : (Any?) -> Any? {
  override fun invoke(provider: Any?): Any? {
    return null
  }
}
