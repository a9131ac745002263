package com.galdavio.pos.ui.accounts

import androidx.lifecycle.ViewModel
import com.google.gson.JsonParser
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.ApiService
import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import retrofit2.Response

/**
 * Accounts / Ledger screen.
 */
class AccountsViewModel : ViewModel() {
    private val api: ApiService = ApiClient.service

    private val _state = MutableStateFlow(AccountsUiState())
    val state: StateFlow<AccountsUiState> = _state.asStateFlow()

    private val jobs: MutableMap<String, Job> = LinkedHashMap()
    private val pending = AtomicInteger(0)

    fun open() { loadMasters(); refresh() }

    fun selectTab(tab: AccountsTab) {
        _state.update { it.copy(tab = tab, forbidden = null, drillDown = null) }
        refresh()
    }

    fun setPeriod(from: String, to: String) {
        _state.update {
            it.copy(
                from = from, to = to, forbidden = null,
                summary = null, trial = null, ageing = null, yearEnd = null, stock = null,
            )
        }
        refresh()
        // Reopen any statement on screen so it reloads for the new period, using the ledger id
        // read after the update.
        _state.value.statement?.let { openStatement(it.ledger.id) }
    }

    fun setClosingStock(value: String) {
        // Keeps only digits and dots, so "1,200.50" becomes "1200.50"; extra dots are not removed.
        _state.update { it.copy(closingStock = value.filter { c -> c.isDigit() || c == '.' }) }
    }

    fun notify(text: String) = _state.update { it.copy(message = text, error = null) }
    fun dismissMessages() = _state.update { it.copy(message = null, error = null) }

    // ------------------------------------------------------------------
    private fun closingStockParam(): String? = _state.value.closingStock.takeIf { it.isNotBlank() }

    /**
     * Falls back to the status code when the error body is not a JSON object or has no "detail".
     * The error body can be read only once.
     */
    private fun errorText(res: Response<*>): String = try {
        val body = res.errorBody()?.string().orEmpty()
        JsonParser.parseString(body).asJsonObject.get("detail")?.asString ?: "Request failed (${res.code()})."
    } catch (e: Exception) {
        "Request failed (${res.code()})."
    }

    private fun detailOf(res: Response<*>): String? = try {
        JsonParser.parseString(res.errorBody()?.string().orEmpty()).asJsonObject.get("detail")?.asString
    } catch (e: Exception) { null }
}
