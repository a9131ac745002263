/*
 * Loads the current shift's cash shortages and lets the user settle each one, either charging it
 * to the cashier or keeping it as the shop's loss. Both settle actions clear the error, run their
 * request in the view model scope, post a message or error, and reload the list after success.
 */
package com.galdavio.pos.ui.counters

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.ChargeShortRequest
import com.galdavio.pos.data.remote.ShortageDto
import com.galdavio.pos.data.remote.problem
import com.galdavio.pos.ui.components.ApiViewModel
import com.galdavio.pos.ui.components.inr
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class ShortagesViewModel : ApiViewModel() {
    var rows by mutableStateOf<List<ShortageDto>>(emptyList())
    var loaded by mutableStateOf(false)

    fun load() = call({ shiftShortages() }) {
        // A missing shortages list becomes empty, so rows is never null.
        rows = it.shortages ?: emptyList()
        loaded = true
    }

    fun charge(row: ShortageDto) = settle {
        val on = row.cashierHasStaffRecord == true
        // Recorded staff → straight on their pay. Otherwise add them as staff
        // first, then charge.
        val res = if (on) ApiClient.service.chargeShortToCashier(row.shiftId)
            else ApiClient.service.chargeShortAddStaff(row.shiftId, ChargeShortRequest())
        val body = res.body()
        if (res.isSuccessful && body != null) {
            // The name falls back from the response to the row's cashier to "the cashier", and
            // blank names count as missing.
            val who = body.to.orEmpty().ifBlank { row.cashier.orEmpty().ifBlank { "the cashier" } }
            // Prefers the server's charged amount, then the row's shortfall, then 0.0.
            val amt = body.charged ?: row.short ?: 0.0
            setMessage(
                if (on) "${inr(amt)} charged to $who."
                else "Added $who as staff and charged ${inr(amt)}.",
            )
            true
        } else {
            setError(problem(res))
            false
        }
    }

    fun keep(row: ShortageDto) = settle {
        val res = api.keepShort(row.shiftId)
        if (res.isSuccessful) { setMessage("Kept as the shop's loss."); true }
        else { setError(problem(res)); false }
    }

    /**
     * The block returns true on success, which triggers load to refresh rows.
     */
    private fun settle(block: suspend () -> Boolean) {
        setError(null)
        viewModelScope.launch {
            try {
                if (block()) load()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                setError("Can't reach the server. This needs a connection.")
            }
        }
    }
}
