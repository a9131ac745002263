/*
 * Holds an invoice, nine no-argument callbacks and two Ints as a Function2 of Composer and Int.
 * invoke passes all twelve values in declaration order, then the composer and flags, to
 * salesHistoryContent35.
 */
package com.galdavio.pos.ui.sales

import androidx.compose.runtime.Composer
import com.galdavio.pos.data.local.entities.InvoiceEntity

class SalesHistoryDialogsLambda35(
    val content: InvoiceEntity,
    val intent: () -> Unit,
    val fill: () -> Unit,
    val map: () -> Unit,
    val onBack: () -> Unit,
    val value: () -> Unit,
    val onDismiss: () -> Unit,
    val invoke: () -> Unit,
    val id: () -> Unit,
    val start: () -> Unit,
    val bounds: Int,
    val maxLines: Int)
    : Function2<Composer, Int, Unit> {
  override fun invoke(composer: Composer, flags: Int) {
    salesHistoryContent35(content, intent, fill, map, onBack, value, onDismiss,
        invoke, id, start, bounds, maxLines, composer, flags)
  }
}
