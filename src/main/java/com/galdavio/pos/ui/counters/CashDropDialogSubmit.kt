/*
 * Submits the amount and the trimmed reason while busy is set, then calls onDone only on success.
 */
package com.galdavio.pos.ui.counters

import androidx.compose.runtime.MutableState

/** Submit coroutine of [CashDropDialog]. */
private suspend fun cashDropDialogSubmit(
    onSubmit: suspend (Double, String) -> Boolean,
    amountValue: Double?,
    onDone: () -> Unit,
    busy: MutableState<Boolean>,
    reason: MutableState<String>,
) {
    busy.value = true
    // A null amount is sent as 0.0.
    val ok =
        onSubmit(amountValue ?: 0.0, reason.value.trim())
    busy.value = false
    if (ok) onDone()
}
