package com.galdavio.pos.ui.accounts

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galdavio.pos.data.remote.ApiClient
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AccountsViewModel : ViewModel() {

    private val api = ApiClient.service

    val state: StateFlow<AccountsUiState> = _state.asStateFlow()

    // Per-key jobs, so a repeated load cancels the in-flight request
    // instead of racing it.
    private val jobs = mutableMapOf<String, Job>()

    /** Clears the last error and loads the data for the selected tab. */
    fun refresh() {
        // Snapshot taken before the error is cleared. Every request below uses this copy's tab and
        // dates, so edits made while a request is in flight do not change its parameters.
        val s = _state.value
        _state.update { it.copy(error = null) }
        when (s.tab) {
            AccountsTab.TRIAL_BALANCE -> reportCall({ api.getTrialBalance(s.to) }) { r ->
                _state.update { it.copy(trialBalance = r) } }
            AccountsTab.PROFIT_LOSS -> reportCall({
                api.getProfitLoss(s.from, s.to, closingStockParam())
            }) { r -> _state.update { it.copy(profitLoss = r) } }
            AccountsTab.BALANCE_SHEET -> reportCall({
                api.getBalanceSheet(s.to, closingStockParam())
            }) { r -> _state.update { it.copy(balanceSheet = r) } }
            AccountsTab.DAY_BOOK -> reportCall({ api.getDayBook(s.from, s.to) }) { r ->
                _state.update { it.copy(dayBook = r) } }
            AccountsTab.AGING -> reportCall({ api.getAging(s.agingKind, s.to) }) { r ->
                _state.update { it.copy(aging = r) } }
            AccountsTab.LEDGERS -> {
                reportCall({ api.getLedgers() }) { list ->
                    _state.update { it.copy(ledgers = list, ledgersLoaded = true) } }
                // background, cancels its own previous self
                jobs["groups"]?.cancel()
                // Stored under "groups" so the next refresh can cancel this load before starting
                // another.
                jobs["groups"] = viewModelScope.launch {
                    // Any exception or empty body gives null, which keeps the previous groups and
                    // sets no error.
                    val g = runCatching { api.getGroupsSummary(s.to).body() }.getOrNull()
                    if (g != null) _state.update { it.copy(groups = g) }
                }
            }
            AccountsTab.BANK -> loadBank()
            // These tabs fetch nothing here, so refresh only clears the error.
            AccountsTab.EINVOICE,
            AccountsTab.YEAR_END,
            AccountsTab.BOOKS_CHECK,
            AccountsTab.MONTHLY,
            AccountsTab.CENTRES,
            AccountsTab.RECURRING,
            AccountsTab.EDIT_LOG -> Unit
            AccountsTab.GSTR2B -> reportCall({ api.getGstr2b(s.gstPeriod) }) { r ->
                _state.update { it.copy(gst2bRecon = r) } }
        }
    }
}
