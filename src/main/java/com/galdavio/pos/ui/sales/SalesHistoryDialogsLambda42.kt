/*
 * Holds a parent invoice, a (Composer, Int) function, eight invoice callbacks, a Modifier and
 * three Ints as a Function2 of Composer and Int, for invoking later with a composer and flags.
 */
package com.galdavio.pos.ui.sales

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.galdavio.pos.data.local.entities.InvoiceEntity

class SalesHistoryDialogsLambda42(
    val parent: InvoiceEntity,
    val invoice: (Composer, Int) -> Unit,
    val onReturnFinish: (InvoiceEntity) -> Unit,
    val getId: (InvoiceEntity) -> Unit,
    val map: (InvoiceEntity) -> Unit,
    val onBack: (InvoiceEntity) -> Unit,
    val onCancel: (InvoiceEntity) -> Unit,
    val intent: (InvoiceEntity) -> Unit,
    val fill: (InvoiceEntity) -> Unit,
    val value: (InvoiceEntity) -> Unit,
    val modifier: Modifier,
    val bounds: Int,
    val maxLines: Int,
    val changed: Int)
    : Function2<Composer, Int, Unit> {
  /**
   * Forwards the fourteen captured values in declaration order, followed by the call-time composer
   * and flags. The eight callbacks share one type, so their order must match
   * salesHistoryContent42's parameters even though a swap would compile.
   */
  override fun invoke(composer: Composer, flags: Int) {
    salesHistoryContent42(
        parent, invoice, onReturnFinish, getId, map, onBack, onCancel, intent,
        fill, value, modifier, bounds, maxLines, changed, composer, flags)
  }
}
