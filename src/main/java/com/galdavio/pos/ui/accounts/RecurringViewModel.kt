/*
 * Holds the recurring-entries list for the accounts screen as Compose state and runs its write
 * calls. load fills entries or error; each write goes through act, which sets busy, runs the call,
 * shows a message or error, then calls load to refresh. Failures never clear entries, so the last
 * good list stays shown.
 */
package com.galdavio.pos.ui.accounts

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.ApiService
import com.galdavio.pos.data.remote.RecurringDto
import com.galdavio.pos.data.remote.problem
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import retrofit2.Response
import java.io.IOException

class RecurringViewModel : ViewModel() {

    private val api = ApiClient.service

    var entries by mutableStateOf<List<RecurringDto>?>(null)
        private set
    var error by mutableStateOf<String?>(null)
    var message by mutableStateOf<String?>(null)
    var busy by mutableStateOf(false)
        private set

    /**
     * Unsuccessful responses become text through problem; network failures and other exceptions
     * get fixed messages, and the other exceptions are also logged.
     */
    fun load() = viewModelScope.launch {
        try {
            val res = api.getRecurring()
            if (res.isSuccessful) {
                entries = res.body()
                error = null
            } else error = problem(res)
        } catch (e: IOException) {
            error = "Can't reach the server."
        } catch (e: Exception) { Log.e("Recurring", "load failed", e); error = "Something went wrong showing this list." }
    }

    // Runs one write call, shows `done` on success, then reloads the list.
    private fun act(
        done: String,
        block: suspend () -> Response<*>,
        after: () -> Unit = {},
    ) = viewModelScope.launch {
        // Clears old banners so a new result never shows beside a stale one.
        busy = true; error = null; message = null
        try {
            val res = block()
            if (res.isSuccessful) {
                message = done
                // after runs only on success and before the reload, as with save's onDone.
                after()
                // load starts its own coroutine and returns at once, so busy turns false before
                // the refreshed list arrives.
                load()
            } else error = problem(res)
        } catch (e: Exception) {
            error = "Can't reach the server."
        }
        busy = false
    }

    fun postNow(e: RecurringDto) =
        act("Posted ${e.name} for ${AccountDates.pretty(e.nextDate)}.", { api.postRecurringNow(e.id) })

    /**
     * Sends the inverse of the current flag, so an active entry gets is_active false and the
     * "paused" message.
     */
    fun pause(e: RecurringDto) = act(
        if (e.isActive) "${e.name} paused." else "${e.name} resumed.",
        { api.updateRecurring(e.id, mapOf("is_active" to !e.isActive)) },
    )

    fun remove(e: RecurringDto) =
        act("${e.name} removed. Entries already posted stay.", { api.deleteRecurring(e.id) })

    fun save(id: String?, body: Map<String, Any>, onDone: () -> Unit) =
        act("Saved.", {
            // A null id creates a new entry; otherwise the same body updates the existing one.
            if (id == null) api.addRecurring(body) else api.updateRecurring(id, body)
        }, onDone)
}
