/*
 * Holds nine captured values as a Function2 of Composer and Int, so they can be rendered later
 * with a composer and flags.
 */
package com.galdavio.pos.ui.sales

import androidx.compose.runtime.Composer

class SalesHistoryDialogsLambda33(
    val content: List<Any?>,
    val alert: Boolean,
    val onDismiss: () -> Unit,
    val intent: (Any?) -> Unit,
    val id: (Any?) -> Unit,
    val onBack: () -> Unit,
    val map: (Any?) -> Unit,
    val invoke: Int,
    val changed: Int)
    : Function2<Composer, Int, Unit> {
  /**
   * Arguments go in declaration order. intent, id and map share one type, so swapping them would
   * still compile.
   */
  override fun invoke(composer: Composer, flags: Int) {
    salesHistoryContent33(content, alert, onDismiss, intent,
        id, onBack, map, invoke, changed, composer, flags)
  }
}
