/*
 * When invoked, writes its product into the shared MutableState, so every reader of
 * registerFor.value then sees that product.
 */
package com.galdavio.pos.ui.backoffice

import androidx.compose.runtime.MutableState
import com.galdavio.pos.data.local.entities.ProductCacheEntity

internal class SelectRegisterFor(
  private val product: ProductCacheEntity,
  private val registerFor: MutableState<ProductCacheEntity?>,
) : () -> Unit {
  override fun invoke() {
    registerFor.value = product
  }
}
