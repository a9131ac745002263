package com.galdavio.pos.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.GrowthApi
import com.galdavio.pos.data.remote.problem
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import retrofit2.Response

/**
 * Shared base for the feature ViewModels. Holds the three bits of state they need —
 * [loading], [error] and [message] — and [call], which runs a single suspending Retrofit
 * call inside `viewModelScope`, sets/clears [loading]/[error], maps a successful
 * `204 No Content` to a `Unit` result, and reports failures into [error]
 * (or a caller-provided [onError]).
 */
open class ApiViewModel : ViewModel() {
    /** A request is in flight. */
    var loading by mutableStateOf(false)
        /**
         * Only subclasses, through call, change it; screens just read it.
         */
        protected set

    /** Last error, shown at the top of the screen. Cleared before each call. */
    var error by mutableStateOf<String?>(null)

    /** Transient success line (e.g. "Saved"). Screens set/clear it themselves. */
    var message by mutableStateOf<String?>(null)

    /** Shorthand for the shared Growth API surface. */
    protected val api get() = ApiClient.growth()

    /**
     * Runs one suspending Retrofit call ([block] passes [api] in) inside `viewModelScope`.
     *
     *  - Sets [loading] / clears [error] before the call and clears [loading] afterwards;
     *    cancellation is rethrown.
     *  - On a successful response whose body is non-null → `onOk(body)`.
     *  - On a successful `204 No Content` without body → `onOk(Unit)`.
     *  - On any other response → `onError(problem(response))`, or `error = problem(response)`
     *    when no [onError] is given.
     *  - On a thrown exception (e.g. offline) → a fixed "can't reach the server" message,
     *    delivered the same way.
     */
    @Suppress("TooGenericExceptionCaught")
    protected fun <T> call(
        // [api] comes in both as receiver and as the parameter, so `{ gstr9(fy) }` and
        // `{ it.gstr9(fy) }` are both blocks.
        block: suspend GrowthApi.(GrowthApi) -> Response<T>,
        onError: ((String) -> Unit)? = null,
        onSuccess: ((T) -> Unit)? = null,
        after: ((T) -> Unit)? = null,
        onOk: (T) -> Unit = {},
    ) {
        // onSuccess and after are other names for onOk.
        val ok = onSuccess ?: after ?: onOk
        viewModelScope.launch {
            // Clearing here hides a stale error as soon as a retry starts.
            loading = true; error = null
            var success: (() -> Unit)? = null
            try {
                val res = api.block(api)
                // Covers the Unit-as-T cast below, which is only correct when the endpoint's type
                // is Unit.
                @Suppress("UNCHECKED_CAST")
                val body = res.body()
                // A body wins over the status code; 204 is consulted only when the body is null.
                if (res.isSuccessful && body != null) success = { ok(body) }
                else if (res.isSuccessful && res.code() == 204) success = { ok(Unit as T) }
                else { val msg = res.problem(); if (onError != null) onError(msg) else error = msg }
            } catch (e: CancellationException) {
                // Must precede the generic catch, or cancellation would be swallowed and shown as
                // the offline message.
                throw e
            } catch (e: Exception) {
                // Any thrown exception, including parse failures, gets this same message.
                val msg = "Can't reach the server. This needs a connection."
                if (onError != null) onError(msg) else error = msg
            }
            success?.invoke()
            // Reached after success and caught failures, not after cancellation.
            loading = false
        }
    }

    @JvmName("putError")
    fun setError(e: String?) { error = e }

    @JvmName("putMessage")
    fun setMessage(m: String?) { message = m }

    /** Clears the flash [message] and [error]. */
    fun clearMessages() { message = null; error = null }
}
