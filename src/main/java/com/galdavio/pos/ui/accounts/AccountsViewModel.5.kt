package com.galdavio.pos.ui.accounts

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galdavio.pos.data.remote.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.update

class AccountsViewModel : ViewModel() {
    private val api = ApiClient.service

    fun loadBank() {
        val s = _state.value
        // Choice order: the ledger already selected, then the one whose defaultRole is "BANK",
        // then the first ledger.
        val ledgerId = s.bankLedgerId
            ?: s.bankLedgers.firstOrNull { it.defaultRole == "BANK" }?.id
            ?: s.bankLedgers.firstOrNull()?.id
        if (ledgerId == null) {
            // No bank ledger known yet: fetch the ledgers and try again.
            reportCall({ api.getLedgers() }) { ledgers ->
                _state.update { it.copy(bankLedgers = ledgers) }
                // Recursion ends after one pass: with a non-empty list the fallback always yields
                // an id, and an empty list sets an error instead of fetching again.
                if (_state.value.bankLedgers.isNotEmpty()) loadBank()
                else _state.update {
                    it.copy(pageError =
                        "No bank account found in your ledgers.")
                }
            }
            return
        }
        _state.update { it.copy(bankLedgerId = ledgerId) }
        // Independent reads for the selected ledger.
        reportCall({ api.getBankOverview() }) { accounts -> _state.update { it.copy(bankOverview = accounts) } }
        reportCall({ api.getBankReconciliation(ledgerId) }) { r -> _state.update { it.copy(bankRec = r) } }
        call({ api.getBankBrs(ledgerId) }) { r -> _state.update { it.copy(bankBrs = r) } }
    }

    /** Switch the bank ledger being reconciled and reload it. */
    fun selectBankLedger(id: String) {
        // Drop the reconciliation and note left from the previous ledger so they aren't shown
        // against the new one.
        _state.update {
            it.copy(
                bankLedgerId = id, bankRec = null,
                bankNote = null
            )
        }
        loadBank()
    }

    fun dismissBankNote() = _state.update { it.copy(bankNote = null) }
    fun dismissWrongAccount() = _state.update { it.copy(bankWrongAccount = null) }

    /** Import the statement despite the wrong-account warning. */
    fun forceBankImport() {
        val w = _state.value.bankWrongAccount ?: return
        // Clear the warning first so it closes before the forced resend.
        _state.update { it.copy(bankWrongAccount = null) }
        sendBankStatement(w.ledgerId, w.content, force = true)
    }

    fun setBankShowAll(all: Boolean) = _state.update { it.copy(bankShowAll = all) }

    /** Read a bank statement file and send it for import. */
    fun importBankStatement(context: Context, uri: Uri) {
        // Nothing is imported until a bank ledger is chosen.
        val id = _state.value.bankLedgerId ?: return
        viewModelScope.launch {
            val content = withContext(Dispatchers.IO) {
                // A failed open, a null stream or a read error all become null, so they report as
                // an unreadable file.
                runCatching {
                    context.contentResolver.openInputStream(uri)?.use { it.bufferedReader().readText() }
                }.getOrNull()
            }
            if (content.isNullOrBlank()) {
                _state.update { it.copy(error = "Couldn't read that file. Download the statement as CSV from your bank.") }
                return@launch
            }
            // Only a leading mark is removed; one elsewhere in the text stays.
            val cleaned = content.removePrefix("\uFEFF")   // byte order mark
            sendBankStatement(id, cleaned, force = false)
        }
    }

}
