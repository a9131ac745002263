/*
 * Holds Compose-observable state for a fixed-asset register screen: the register for the chosen
 * year, a cached list of bank and cash ledgers, and loading, busy, error and message flags. Reads
 * go through load, which replaces any load still running. Each change (add, depreciate, undo,
 * dispose) goes through run, which sets busy, records a message or error, calls the done callback,
 * and reloads the register on success. preview is a separate suspend read that changes only error.
 */
package com.galdavio.pos.ui.books

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.ApiService
import com.galdavio.pos.data.remote.AssetRegisterDto
import com.galdavio.pos.data.remote.AssetRowDto
import com.galdavio.pos.data.remote.DepreciationPreviewDto
import com.galdavio.pos.data.remote.DepreciationRunDto
import com.galdavio.pos.data.remote.LedgerDto
import com.galdavio.pos.data.remote.problem
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import retrofit2.Response

/** Fixed assets and depreciation state. */
class FixedAssetsViewModel : ViewModel() {
    private val api = ApiClient.service

    var year by mutableIntStateOf(fyNow())
        private set
    var register by mutableStateOf<AssetRegisterDto?>(null)
        private set
    var money by mutableStateOf<List<LedgerDto>>(emptyList())
        private set
    var loading by mutableStateOf(false)
        private set
    var busy by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
    var message by mutableStateOf<String?>(null)
    /**
     * The most recent load coroutine, kept so the next load can cancel it.
     */
    private var loadJob: Job? = null

    fun load() = viewModelScope.launch {
        loading = true
        try {
            val r = api.getFixedAssets(year)
            if (r.isSuccessful) {
                register = r.body(); error = null
            } else {
                error = problem(r)
            }
            // Active Bank/Cash asset ledgers not tied to a party, fetched once.
            if (money.isEmpty()) {
                // A failed ledger response gives an empty body, so money stays empty and the fetch
                // is tried again on the next load.
                val l = api.getLedgers()
                money = (l.body() ?: emptyList()).filter {
                    it.isActive && it.nature == "ASSET" &&
                        it.partyId == null &&
                        (it.group.contains("Bank", true) ||
                            it.group.contains("Cash", true))
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the job through loadJob ends the coroutine instead of
            // showing a server error.
            throw e
        } catch (_: Exception) {
            error = "Can't reach the server."
        }
        loading = false
    }.also { loadJob?.cancel(); loadJob = it }

    fun pickYear(y: Int) {
        year = y; load()
    }

    fun run(
        said: String,
        done: (Boolean) -> Unit = {},
        call: suspend () -> Response<*>,
    ) = viewModelScope.launch {
        busy = true
        try {
            val r = call()
            if (r.isSuccessful) {
                // The done callback runs before the reload starts, so the caller sees success
                // without waiting for fresh data.
                message = said; error = null; done(true); load()
            } else {
                error = problem(r); done(false)
            }
        } catch (_: Exception) {
            error = "Can't reach the server."; done(false)
        }
        busy = false
    }

    /** Read-only depreciation preview up to a date. */
    suspend fun preview(upto: String): DepreciationPreviewDto? = runCatching {
        // The preview flag asks for figures without posting them.
        val r = api.previewDepreciation(mapOf("upto" to upto, "preview" to true))
        if (r.isSuccessful) r.body() else {
            // A thrown exception is caught by runCatching and gives null, leaving error unchanged.
            error = problem(r); null
        }
    }.getOrNull()

    fun add(body: Map<String, Any>, done: (Boolean) -> Unit) =
        run("${body["name"]} added.", done) { api.addFixedAsset(body) }

    fun depreciate(upto: String, done: (Boolean) -> Unit) =
        run("Depreciation posted.", done) {
            api.postDepreciation(
                mapOf("upto" to upto),
            )
        }

    fun undo(run: DepreciationRunDto) =
        run("Depreciation taken back.") {
            api.undoDepreciation(
                run.id, mapOf("reason" to "Taken back"),
            )
        }

    fun dispose(a: AssetRowDto, body: Map<String, Any>, done: (Boolean) -> Unit) =
        run(
            "${a.name}${
                if (((body["amount"] as? String)?.toDoubleOrNull()
                    ?: 0.0) > 0
                ) " sold." else " scrapped."
            }", done,
        ) { api.disposeAsset(a.id, body) }
}
