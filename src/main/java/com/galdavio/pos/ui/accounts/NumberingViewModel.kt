/*
 * Loads the firm's bill-series settings and its branch list into a StateFlow of NumberingUiState,
 * and saves or removes series through the API. load launches a coroutine that copies the fetched
 * data into state, or sets an error message chosen by the HTTP code. save, createBranchSeries and
 * removeBranch suspend and return an error string, or null on success. On success they call load
 * again and set a message that clearMessage clears.
 */
package com.galdavio.pos.ui.accounts

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonParser
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.NumberSeriesDto
import com.galdavio.pos.data.remote.NumberSeriesRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** The firm's bill-series configuration and branch numbering. */
class NumberingViewModel : ViewModel() {
    private val api = ApiClient.service
    private val _state = MutableStateFlow(NumberingUiState())
    val state = _state.asStateFlow()

    fun load() {
        viewModelScope.launch {
            try {
                // The branches are fetched after this call even when it fails, but an exception
                // thrown here goes to the outer catch and skips both.
                val res = api.getNumbering()
                val body = res.body()
                // A failure loading the branches falls back to an empty list instead of blanking the screen.
                val branches = try { api.getBranches().body()?.results } catch (_: Throwable) { null }.orEmpty()
                if (res.isSuccessful && body != null) {
                    _state.update {
                        it.copy(
                            loading = false,
                            financialYear = body.financialYear,
                            series = body.series,
                            branches = branches,
                            error = null,
                        )
                    }
                } else {
                    _state.update {
                        it.copy(
                            loading = false,
                            error = if (res.code() == 403) "Only the owner or the accountant can see numbering."
                            else "Couldn't load numbering (${res.code()}).",
                        )
                    }
                }
            } catch (_: Exception) {
                _state.update { it.copy(loading = false, error = "Can't reach the server.") }
            }
        }
    }

    /** Save one series. Returns an error message, or null on success. */
    suspend fun save(request: NumberSeriesRequest): String? {
        val res = try { api.saveNumberSeries(request) } catch (_: Exception) { return "Can't reach the server." }
        return if (res.isSuccessful) {
            // load only launches a coroutine, so the message below can be set before the refreshed
            // series arrive.
            load()
            _state.update { it.copy(message = "Saved. Next: ${res.body()?.next}") }
            null
        } else {
            // The server's "detail" string is shown when the error body is a JSON object holding
            // it; an empty, non-JSON or detail-less body falls back to the status code.
            runCatching { JsonParser.parseString(res.errorBody()?.string().orEmpty()).asJsonObject["detail"]?.asString }
                .getOrNull() ?: "Couldn't save (${res.code()})."
        }
    }

    /** Give a branch its own series of [docType]. Returns an error message, or null on success. */
    suspend fun createBranchSeries(
        branch: String, docType: String, prefix: String, separator: String, yearStyle: String, digits: Int, next: Int,
    ): String? = save(NumberSeriesRequest("DOCUMENT", docType, branch, prefix, separator, yearStyle, digits, next.toString()))

    fun clearMessage() = _state.update { it.copy(message = null) }

    /** Stop a branch keeping its own series and go back to the firm's. */
    suspend fun removeBranch(row: NumberSeriesDto): String? {
        // A row with a null branch sends an empty string as the branch.
        val res = try { api.removeBranchSeries(row.kind, row.docType, row.branch ?: "") }
        catch (_: Exception) { return "Can't reach the server." }
        if (res.isSuccessful) {
            load()
            _state.update { it.copy(message = "${row.branchName} uses the firm's series again.") }
            return null
        }
        return "Couldn't change it (${res.code()})."
    }
}
