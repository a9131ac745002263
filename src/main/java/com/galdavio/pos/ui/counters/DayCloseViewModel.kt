/*
 * Drives the end-of-day close screen: load finds the branch and fetches its close sheet into
 * sheet, close submits the counted amounts and swaps in the returned sheet, and fetchZReport looks
 * up a shift's Z-report on demand. All three report failures through the inherited error field,
 * and load and close also toggle loading. close depends on load having run first, since it reads
 * the branchId that load stores.
 */
package com.galdavio.pos.ui.counters

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.DayCloseSheetDto
import com.galdavio.pos.data.remote.ZReportResponse
import com.galdavio.pos.data.remote.problem
import com.galdavio.pos.data.remote.problemDetail
import com.galdavio.pos.data.store.DeviceBranch
import com.galdavio.pos.ui.components.ApiViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class DayCloseViewModel : ApiViewModel() {
    var sheet by mutableStateOf<DayCloseSheetDto?>(null)
    var branchId by mutableStateOf<String?>(null)

    /**
     * Tries the device's saved branch, then falls back to the first branch the server lists; a
     * failed lookup or an empty list yields null rather than an error.
     */
    private suspend fun resolveBranch(): String? {
        DeviceBranch.id?.let { return it }
        return try {
            ApiClient.service.getBranches().body()?.results.orEmpty().firstOrNull()?.id
        } catch (e: CancellationException) {
            // Rethrown so that a cancelled coroutine is not reported as a failed lookup.
            throw e
        } catch (_: Exception) {
            null
        }
    }

    fun load() {
        viewModelScope.launch {
            loading = true
            error = null
            try {
                // Once resolved, the branch is kept in branchId, so later loads skip resolveBranch
                // and do not pick up a changed DeviceBranch.
                val id = branchId ?: resolveBranch()
                if (id == null) {
                    error = "Choose this device's place in Settings first."
                    // Reset here because return@launch skips the reset at the end of the block.
                    loading = false
                    return@launch
                }
                branchId = id
                val res = api.dayClose(id)
                // On failure, sheet keeps its previous value and only error changes.
                if (res.isSuccessful && res.body() != null) sheet = res.body()
                else error = res.problem()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                error = "Can't reach the server. This needs a connection."
            }
            loading = false
        }
    }

    fun close(
        counts: Map<String, String>,
        keepFloat: String,
        bankId: String?,
        onDone: () -> Unit,
    ) {
        // With no branch resolved yet, the call does nothing: no request, no error, and onDone is
        // not called.
        val id = branchId ?: return
        viewModelScope.launch {
            loading = true
            error = null
            try {
                val res = api.closeDay(
                    id,
                    mapOf(
                        "counts" to counts,
                        "keep_float" to keepFloat,
                        "bank_ledger_id" to bankId,
                        "notes" to "",
                    ),
                )
                if (res.isSuccessful && res.body() != null) {
                    sheet = res.body()
                    // Runs only after a successful close, once sheet holds the server's updated
                    // sheet.
                    onDone()
                } else {
                    // Uses the second element of the pair from problemDetail as the message.
                    error = res.problemDetail().second
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                error = "Can't reach the server. This needs a connection."
            }
            loading = false
        }
    }

    // Z-report for the given shift; sets error and returns null on failure.
    suspend fun fetchZReport(shiftId: String): ZReportResponse? {
        // Unlike load and close, this leaves loading untouched.
        error = null
        return try {
            val res = ApiClient.service.getShiftZReport(shiftId)
            val body = res.body()?.zReport
            // A successful response whose body has no zReport is treated as a failure.
            if (res.isSuccessful && body != null) body
            else {
                error = res.problem()
                null
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            error = "Can't reach the server. This needs a connection."
            null
        }
    }
}
