/*
 * Binds one product so that invoking it with no arguments passes that product to the view model's
 * openBarcodeLabelDialog.
 */
package com.galdavio.pos.ui.backoffice

import com.galdavio.pos.data.local.entities.ProductCacheEntity

internal class OpenBarcodeLabelDialog(
  private val viewModel: BackOfficeViewModel,
  private val product: ProductCacheEntity,
) : () -> Unit {
  override fun invoke() {
    viewModel.openBarcodeLabelDialog(product)
  }
}
