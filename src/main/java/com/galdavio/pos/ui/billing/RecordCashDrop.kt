/*
 * Sends a cash drop for the given shift to the server and shows the result in UI state, closing
 * the dialog on every path. On success it sets cashDropRecorded and refreshes the active shift. A
 * failed response puts problem(response) in cashDropError, and any exception shows a no-internet
 * message.
 */
package com.galdavio.pos.ui.billing

import com.galdavio.pos.data.local.entities.ActiveShiftEntity
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.problem
import kotlinx.coroutines.flow.update

/** Records a cash drop straight to the drawer-movement endpoint — online-only. */
internal suspend fun BillingViewModel.recordCashDrop(current: ActiveShiftEntity, amount: Double, note: String) {
    try {
        // A blank note is replaced by a default reason, so the reason sent is never blank.
        val response = ApiClient.growth().cashDrop(
            mapOf(
                "shift" to current.id,
                "movement_type" to "CASH_DROP",
                "amount" to amount,
                "reason" to note.ifBlank { "Cash drop to safe" }
            )
        )
        if (response.isSuccessful) {
            _uiState.update { it.copy(showCashDropDialog = false, cashDropRecorded = true) }
            syncActiveShift()
        } else {
            _uiState.update { it.copy(showCashDropDialog = false, cashDropError = problem(response)) }
        }
    } catch (e: Exception) {
        // Any exception thrown in the try block gets this connectivity message, whatever its
        // cause.
        _uiState.update {
            it.copy(
                showCashDropDialog = false,
                cashDropError = "No internet — the cash drop was not recorded."
            )
        }
    }
}
