/*
 * Holds the Compose state for the licence and plan screen, and each action runs as a coroutine in
 * viewModelScope. load fetches the current licence state, choose fetches payment details for a
 * plan into pay, and claim sends those details with the payment reference. The calls need an
 * order: claim only sends anything after choose has set pay. A response that isn't successful sets
 * error through problem(), and a thrown exception sets a fixed "Can't reach the server." text.
 */
package com.galdavio.pos.ui.plan

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.LicenceStateDto
import com.galdavio.pos.data.remote.PlanPayDto
import com.galdavio.pos.data.remote.problem
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class PlanViewModel : ViewModel() {
    private val api = ApiClient.growth()

    var state by mutableStateOf<LicenceStateDto?>(null); private set
    /** Payment details for the plan currently chosen, if any. */
    var pay by mutableStateOf<PlanPayDto?>(null); private set
    /**
     * error and message have public setters, so the screen can clear them once it has shown them.
     */
    var error by mutableStateOf<String?>(null)
    var message by mutableStateOf<String?>(null)
    var busy by mutableStateOf(false); private set

    fun load() = viewModelScope.launch {
        try {
            val r = api.licence()
            if (r.isSuccessful) state = r.body() else error = r.problem()
        } catch (_: Exception) {
            error = "Can't reach the server."
        }
    }

    /** Requests payment details for a plan and period. */
    fun choose(plan: String, period: String, extra: Int = 0) = viewModelScope.launch {
        // The previous error is cleared before the request; pay keeps its old value if this
        // request fails.
        error = null
        try {
            val r = api.licencePay(plan, period, extra)
            if (r.isSuccessful) pay = r.body() else error = r.problem()
        } catch (_: Exception) {
            error = "Can't reach the server."
        }
    }

    fun cancel() {
        pay = null
    }

    /** Reports the payment reference for the chosen plan. */
    fun claim(reference: String) = viewModelScope.launch {
        // Without pay set by choose, claim returns before busy is set and makes no request.
        val p = pay ?: return@launch
        busy = true
        error = null
        try {
            // All map values are strings, so extra is sent as its decimal text, and the reference
            // has surrounding spaces trimmed.
            val r = api.licenceClaim(mapOf(
                "plan" to p.code,
                "period" to p.period,
                "extra" to p.extra.toString(),
                "reference" to reference.trim(),
            ))
            if (r.isSuccessful) {
                state = r.body()
                // Clearing pay puts the screen back to having no chosen plan.
                pay = null
                message = "Thanks. We'll switch your plan on as soon as the payment shows up, usually within a few hours."
            } else {
                error = r.problem()
            }
        } catch (_: Exception) {
            error = "Can't reach the server."
        }
        // busy is reset on success, on an error response and after a caught exception alike.
        busy = false
    }
}
