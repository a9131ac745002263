/*
 * Holds the cheque register screen's state in Compose state and fetches it from the API service.
 * load gets the register for the chosen view and direction, and fills the bank account list while
 * that list is still empty; show and filter change those choices and reload. Changes go through
 * run, which sets busy, stores a success message or an error, reports the outcome to a callback
 * and reloads on success. Every call is launched in viewModelScope, so it is cancelled when the
 * view model is cleared.
 */
package com.galdavio.pos.ui.books

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.ApiService
import com.galdavio.pos.data.remote.ChequeDto
import com.galdavio.pos.data.remote.ChequeRegisterDto
import com.galdavio.pos.data.remote.LedgerDto
import com.galdavio.pos.data.remote.problem

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import retrofit2.Response

/** State and actions for the Cheque Register. */
class ChequesViewModel : ViewModel() {

    private val api: ApiService = ApiClient.service

    /**
     * Index into VIEWS; the second element of the chosen pair is the view value sent with the
     * request.
     */
    var view by mutableIntStateOf(0); private set
    var direction by mutableStateOf("")
    var register by mutableStateOf<ChequeRegisterDto?>(null); private set
    var banks by mutableStateOf<List<LedgerDto>>(emptyList()); private set

    var loading by mutableStateOf(false); private set
    var busy by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null)
    var message by mutableStateOf<String?>(null)

    /**
     * Counts load calls so that a reply from an older load can be recognised and dropped.
     */
    private var loadSeq = 0

    fun load(): Job = viewModelScope.launch {
        // Example: load A takes seq 1 and load B takes seq 2; when A's reply arrives, loadSeq is
        // 2, so A returns without touching register, error or loading.
        val seq = ++loadSeq
        loading = true
        try {
            val res = api.getCheques(VIEWS[view].second, direction.takeIf { it.isNotBlank() })
            if (seq != loadSeq) return@launch
            if (res.isSuccessful) { register = res.body(); error = null } else error = res.problem()
            // Ledgers are fetched only while banks is empty, so a filter that matches nothing
            // makes every load fetch them again.
            if (banks.isEmpty()) {
                // Bank accounts: active asset ledgers in a bank group that belong to no party.
                banks = (api.getLedgers().body() ?: emptyList())
                    .filter { it.isActive && it.nature == "ASSET" && it.partyId == null &&
                        it.group.contains("Bank", ignoreCase = true) }
            }
        } catch (e: Exception) {
            if (seq != loadSeq) return@launch
            error = "Can't reach the server."
        }
        loading = false
    }

    fun show(index: Int) { view = index; load() }
    fun filter(d: String) { direction = d; load() }

    fun run(
        said: String,
        done: (Boolean) -> Unit = {},
        call: suspend () -> Response<*>,
    ): Job = viewModelScope.launch {
        busy = true
        try {
            val res = call()
            if (res.isSuccessful) {
                // load runs after done, so the register shows the change just made.
                message = said; error = null; done(true); load()
            } else {
                error = res.problem(); done(false)
            }
        } catch (e: Exception) {
            error = "Can't reach the server."; done(false)
        }
        busy = false
    }

    fun record(body: Map<String, Any?>, postDated: Boolean, done: (Boolean) -> Unit): Job = run(
        if (postDated) "Post-dated cheque noted. It goes into the books when you present it."
        else "Cheque recorded.",
        done,
    ) { api.recordCheque(body) }

    fun act(
        c: ChequeDto,
        action: String,
        said: String,
        body: Map<String, Any?> = emptyMap(),
        done: (Boolean) -> Unit = {},
    ): Job = run(said, done) { api.chequeAction(c.id, action, body) }
}
