package com.galdavio.pos.ui.accounts

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galdavio.pos.data.remote.ApiClient
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AccountsViewModel : ViewModel() {
    private val api = ApiClient.service
    fun recordBankLine(ledgerId: String, narration: String, ownerPin: String? = null) {
        // Nothing happens unless a bank line is staged and no recording is already in flight.
        val line = _state.value.bankRecording ?: return
        if (_state.value.bankBusy) return
        // The busy flag is set before launching, so a second tap during the request returns early.
        _state.update { it.copy(bankBusy = true) }
        viewModelScope.launch {
            try {
                val res = api.recordBankLine(
                    line.bankAccountId,
                    RecordBankLineRequest(line.id, ledgerId, narration.ifBlank { null }, ownerPin)
                )
                val c = res.body()
                if (res.isSuccessful && c != null) {
                    _state.update {
                        it.copy(
                            bankRecording = null, bankBusy = false,
                            statusMessage = "Recorded ✓ ${fmtAmount(line.debit ?: line.credit ?: 0.0)} as ${c.voucherNo}"
                        )
                    }
                    // Reloads only after success, so the recorded line drops out of the lists.
                    refresh()
                } else {
                    _state.update { it.copy(bankBusy = false, statusMessage = apiError(res)) }
                }
            } catch (e: Exception) {
                // Any thrown error also clears the busy flag, so the user can retry.
                _state.update { it.copy(bankBusy = false, statusMessage = "Network error") }
            }
        }
    }

    /** Switch the outstanding view's aging kind, drop the old report and reload. */
    fun setAgingKind(kind: String) {
        // The old report is dropped so it never shows under the new aging kind.
        _state.update { it.copy(outstanding = null, outstandingKind = kind) }
        refresh()
    }

    private fun loadMasters() {
        call({ api.getLedgers() }, onResult = { list -> _state.update { it.copy(ledgers = list) } })
        call({ api.getAccountGroups() }) { groups -> _state.update { it.copy(accountGroups = groups) } }
        call({ api.getPeriodLocks() }) { locks -> _state.update { it.copy(periodLocks = locks) } }
        loadCostCentres()
    }

    fun loadCostCentres() {
        call({ api.getCostCentres() }) { list -> _state.update { it.copy(costCentres = list) } }
    }

    /** View a single ledger's statement (cost centre/search optional). */
    fun openStatement(
        ledgerId: String,
        from: String? = null,
        to: String? = null,
        costCentre: String? = null,
        query: String? = null,
        voucherType: String? = null,
        byMonth: Boolean = false,
    ) {
        val s = _state.value
        // For example, "  " becomes null and " rent " becomes "rent".
        val q = query?.trim()?.takeIf { it.isNotBlank() }
        val group = if (byMonth) "month" else null
        call(
            { api.getLedgerStatement(ledgerId, from ?: s.from, to ?: s.to, costCentre, q, voucherType, group) },
            status = "statement"
        ) { st -> _state.update { it.copy(statement = st, statementCostCentre = costCentre) } }
    }

    /** Stage the cost centre chosen for a new voucher. */
    fun setVoucherCostCentre(id: String?) {
        _state.update { it.copy(newVoucherCostCentreId = id) }
    }

    fun closeStatement() { _state.update { it.copy(statement = null) } }

    /** Open a finance print surface at the given path. */
    fun openPrintPage(context: Context, path: String) {
        viewModelScope.launch {
            // Only the first stored credential is used; with none, the page is not opened.
            val cred = ApiClient.credentials(context).firstOrNull() ?: run {
                _state.update { it.copy(statusMessage = "No paired login found for this printer") }
                return@launch
            }
            runCatching {
                val res = ApiClient.service.getWebHandoffUrl(path, cred.merchantId, cred.userId, cred.token)
                // The link is used only when the call succeeded and returned a non-blank URL.
                val url = res.body()?.url?.takeIf { res.isSuccessful && it.isNotBlank() }
                if (url != null) {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } else {
                    _state.update { it.copy(statusMessage = "Could not get a secure login link from Examplebooks") }
                }
            }.onFailure {
                _state.update { _ -> _state.value.copy(statusMessage = "Network error opening print page") }
            }
        }
    }

    fun showNewLedger(show: Boolean) { _state.update { it.copy(statusMessage = null, showNewLedger = show) } }

}
