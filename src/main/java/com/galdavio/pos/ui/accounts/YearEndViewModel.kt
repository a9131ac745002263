/*
 * Drives the year-end screen by fetching the financial years, choosing one, and asking the server
 * for its close plan, then exposing years, plan, busy, error and message as Compose state.
 * Choosing a year clears the edited shares and requests a fresh plan. Close and reopen act on the
 * selected year and then call load again, which re-selects that same year and so refreshes both
 * the list and the plan. Network exceptions become a fixed message, and failed responses become
 * problem(r).
 */
package com.galdavio.pos.ui.accounts

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.ApiService
import com.galdavio.pos.data.remote.FinancialYearDto
import com.galdavio.pos.data.remote.YearClosePlanDto
import com.galdavio.pos.data.remote.YearCloseRequest
import com.galdavio.pos.data.remote.YearReopenRequest
import com.galdavio.pos.data.remote.YearShare
import com.galdavio.pos.data.remote.problem
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class YearEndViewModel : ViewModel() {
    private val api: ApiService = ApiClient.service

    var years by mutableStateOf<List<FinancialYearDto>>(emptyList())
        private set
    var selected by mutableStateOf<String?>(null)
        private set
    var plan by mutableStateOf<YearClosePlanDto?>(null)
        private set
    var busy by mutableStateOf(false)
        private set

    /** Editable shares, key → amount text. */
    var shares by mutableStateOf<Map<String, String>?>(null)
    /**
     * Only preview clears this on success; load, close and reopen only ever set it.
     */
    var error by mutableStateOf<String?>(null)
    var message by mutableStateOf<String?>(null)

    fun load(): Job = viewModelScope.launch {
        try {
            val r = api.getFinancialYears()
            if (r.isSuccessful) {
                years = r.body() ?: emptyList()
                // With no earlier choice, this prefers the first year that has ended but is still
                // OPEN, else the last year listed; an empty list selects nothing.
                val target = selected
                    ?: (years.firstOrNull { it.ended && it.status == "OPEN" } ?: years.lastOrNull())?.label
                target?.let { select(it) }
            } else error = problem(r)
        } catch (e: Exception) { error = "Can't reach the server." }
    }

    fun select(label: String) {
        selected = label
        // Edited shares belong to the previous year, so the preview runs with no shares.
        shares = null
        preview()
    }

    /** Shares with a positive amount, or null when no shares are set. */
    private fun shareList(): List<YearShare>? = shares
        ?.filter { (it.value.toDoubleOrNull() ?: 0.0) > 0.0 }
        ?.map { YearShare(it.key, it.value) }

    /** Requests the close plan for the selected year without confirming. */
    fun preview(): Job = viewModelScope.launch {
        val label = selected ?: return@launch
        try {
            // For shares {a: "10", b: "0", c: "x"}, only a is sent, because b is not positive and
            // c does not parse.
            val r = api.yearClose(label, YearCloseRequest(shares = shareList()))
            if (r.isSuccessful) { plan = r.body(); error = null } else error = problem(r)
        } catch (e: Exception) { error = "Can't reach the server." }
    }

    /** Confirms the close of the selected year. */
    fun close(): Job = viewModelScope.launch {
        val label = selected ?: return@launch
        busy = true
        try {
            val r = api.yearClose(label, YearCloseRequest(shares = shareList(), confirm = true))
            if (r.isSuccessful) {
                plan = r.body()
                message = "$label closed."
                // Since selected is kept, this re-selects the same year, which resets shares and
                // replaces this plan with a fresh preview.
                load()   // refresh the year list
            } else error = problem(r)
        } catch (e: Exception) { error = "Can't reach the server." }
        // load runs as its own coroutine and is not awaited, so busy clears before the refresh
        // finishes.
        busy = false
    }

    /** Reopens the selected year with the given reason. */
    fun reopen(reason: String): Job = viewModelScope.launch {
        val label = selected ?: return@launch
        busy = true
        try {
            val r = api.yearReopen(label, YearReopenRequest(reason))
            if (r.isSuccessful) {
                message = "$label reopened. Close it again when the late entries are in."
                load()
            } else error = problem(r)
        } catch (e: Exception) { error = "Can't reach the server." }
        busy = false
    }
}
