/*
 * Drives the counter reconciliation screen: it loads the counter rows, posts cash drops, fetches Z
 * reports, charges shortfalls to cashiers and closes shifts. Each action clears `error` first,
 * then sets either `message` or `error` for the UI to show. The suspend functions hand their
 * result back to the caller, while `chargeShort` runs on its own in `viewModelScope` and then
 * reloads the rows. Coroutine cancellation is rethrown everywhere, so it is never shown as a
 * connection failure.
 */
package com.galdavio.pos.ui.counters

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.CounterReviewRowDto
import com.galdavio.pos.data.remote.ShiftCloseRequest
import com.galdavio.pos.data.remote.ZReportResponse
import com.galdavio.pos.data.remote.problem
import com.galdavio.pos.ui.components.ApiViewModel
import com.galdavio.pos.ui.components.inr
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Per-counter reconciliation: the counter rows, plus cash drops, Z reports,
 * shortfall charges and shift closes.
 */
class CountersReviewViewModel : ApiViewModel() {
    /**
     * Compose state that is replaced as a whole on each successful load, which lets observers
     * recompose.
     */
    var rows by mutableStateOf<List<CounterReviewRowDto>>(emptyList())

    /**
     * On success, the rows are replaced with the response's `counters` list.
     */
    fun load() = call({ it.counterReview() }) { rows = it.counters }

    /** Posts a cash drop; returns true on success. */
    suspend fun recordCashDrop(shiftId: String, amount: Double, reason: String): Boolean {
        // Cleared up front so an error left over from an earlier action doesn't show beside this
        // one's outcome.
        error = null
        return try {
            // A blank reason is replaced with "Cash drop to safe", so the server always receives a
            // non-blank reason.
            val r = api.cashDrop(
                mapOf(
                    "shift" to shiftId,
                    "movement_type" to "CASH_DROP",
                    "amount" to amount,
                    "reason" to reason.ifBlank { "Cash drop to safe" },
                )
            )
            if (r.isSuccessful) { message = "Cash drop recorded"; true }
            else { error = problem(r); false }
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the caller's coroutine isn't reported as a network
            // error.
            throw e
        } catch (e: Exception) {
            error = "Can't reach the server. This needs a connection."
            false
        }
    }

    /**
     * Fetches the Z report for [shiftId]: the response's nested Z report, or
     * null on failure.
     */
    suspend fun fetchZReport(shiftId: String): ZReportResponse? {
        error = null
        return try {
            val r = ApiClient.service.getShiftZReport(shiftId)
            val z = r.body()?.zReport
            // A 2xx response without a nested `zReport` still counts as a failure and sets `error`
            // from `problem(r)`.
            if (r.isSuccessful && z != null) z else { error = problem(r); null }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = "Can't reach the server. This needs a connection."
            null
        }
    }

    /**
     * Charges a shift's short amount to its cashier. Refreshes on success so
     * the row's state updates.
     */
    fun chargeShort(shiftId: String) {
        error = null
        viewModelScope.launch {
            try {
                val r = ApiClient.service.chargeShortToCashier(shiftId)
                val body = r.body()
                if (r.isSuccessful && body != null) {
                    // For example, a null `charged` and a blank `to` produce the 0.0 amount
                    // formatted by `inr()` followed by "charged to the cashier."
                    message = "${(body.charged ?: 0.0).inr()} charged to ${(body.to ?: "").ifBlank { "the cashier" }}."
                    // Reloads so the charged shift's row shows its new state.
                    load()
                } else {
                    error = problem(r)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = "Can't reach the server. This needs a connection."
            }
        }
    }

    /**
     * Closes a shift, returning the resulting Z report. [chargeToCashier] is
     * sent only when true.
     */
    suspend fun closeShift(
        shiftId: String,
        counted: Double,
        notes: String?,
        chargeToCashier: Boolean = false,
    ): ZReportResponse? {
        error = null
        return try {
            // `takeIf { it }` turns false into null, and a null `notes` becomes an empty string.
            val r = ApiClient.service.closeShift(
                shiftId,
                ShiftCloseRequest(counted, notes.orEmpty(), chargeToCashier.takeIf { it }),
            )
            val z = r.body()?.zReport
            if (r.isSuccessful && z != null) z else { error = problem(r); null }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = "Can't reach the server. This needs a connection."
            null
        }
    }
}
