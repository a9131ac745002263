package com.galdavio.pos.ui.accounts

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import retrofit2.Response

class AccountsViewModel : ViewModel() {

    /** In-flight request job per key — launching again for the same key cancels the previous one. */
    private val jobs = mutableMapOf<String, Job>()

    /** Refcounts every launched request so the loading flag stays true until the last one settles. */
    private val pending = AtomicInteger(0)

    /**
     * Single wrapper for every network call: guards with isSuccessful && body != null, maps
     * failures to state, catches IOException for offline, rethrows CancellationException, and
     * drives the loading flag via a refcount so concurrent requests don't clobber each other.
     *
     * @param block the suspend call returning Retrofit Response.
     * @param key dedup key — a new call with the same key cancels the in-flight one for that key.
     * @param report true → failures surface as reportError instead of error.
     * @param onOk receives the body on success (inside the coroutine).
     */
    private fun <T> call(
        block: suspend () -> Response<T>,
        key: String? = null,
        report: Boolean = false,
        onOk: (T) -> Unit,
    ) {
        // Cancel any in-flight request for the same key so rapid re-calls replace, not stack.
        key?.let { jobs[it]?.cancel() }
        // Clears the old report message before the new request starts.
        if (report) _state.update { it.copy(reportError = null) }
        val job = viewModelScope.launch {
            // The counter is raised inside the coroutine, so started is at least 1 here.
            val started = pending.incrementAndGet()
            _state.update { it.copy(loading = started > 0, error = null) }
            try {
                val res = block()
                val body = res.body()
                // A successful response with no body, such as a 204, is treated as a failure.
                if (!res.isSuccessful || body == null) {
                    if (report) {
                        _state.update {
                            it.copy(
                                reportError = detailOf(res)
                                    ?: "Couldn't load this report. Check the connection and try again."
                            )
                        }
                    } else {
                        _state.update { it.copy(error = errorText(res)) }
                    }
                    return@launch
                }
                onOk(body)
            } catch (ce: CancellationException) {
                // This catch must stay before the generic Exception catch. Otherwise a cancelled
                // request, whether replaced by a same-key call or stopped when the scope ends,
                // would be reported as a failure instead of ending quietly.
                throw ce
            } catch (e: IOException) {
                val msg = "Can't reach the server. Check the connection and try again."
                if (report) _state.update { it.copy(reportError = msg) }
                else _state.update { it.copy(error = msg) }
            } catch (e: Exception) {
                Log.e("Accounts", "call failed", e)
                val msg = if (report) "Something went wrong showing this report."
                          else "Something went wrong. Try again."
                if (report) _state.update { it.copy(reportError = msg) }
                else _state.update { it.copy(error = msg) }
            } finally {
                // This runs on success, failure, early return and cancellation alike, so every
                // increment is matched and loading returns to false once the last request settles.
                val left = pending.decrementAndGet()
                _state.update { it.copy(loading = left > 0) }
            }
        }
        key?.let { jobs[it] = job }
    }

    /** Convenience for report calls — reports errors to reportError instead of the generic error. */
    private fun <T> reportCall(block: suspend () -> Response<T>, onOk: (T) -> Unit) {
        // Every report call shares one key, so opening a new report cancels the previous report's
        // request.
        call(block, key = "report", report = true, onOk = onOk)
    }
}
