package com.galdavio.pos.ui.accounts

import androidx.lifecycle.ViewModel
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.BankMatchRequest
import com.galdavio.pos.data.remote.BankPartyRequest
import com.galdavio.pos.data.remote.BankSettlementRequest
import com.galdavio.pos.data.remote.BankStatementLineDto
import kotlinx.coroutines.flow.update
import java.util.UUID

// ── logic ───────────────────────────────────────────────────────────
class AccountsViewModel : ViewModel() {

    private val api = ApiClient.service

    // ── bank statement matching ──

    /** Open the match panel and load suggestions for that statement line. */
    fun openMatch(line: BankStatementLineDto) {
        // Suggestions and bills are cleared first so the panel never shows another line's data
        // while this one loads.
        _state.update { it.copy(bankMatching = line, bankSuggestions = null, bankOpenPartyBills = null) }
        call(
            fetch = { api.getBankSuggestions(line.id) },
            onLoaded = { list -> _state.update { it.copy(bankSuggestions = list) } },
        )
    }

    fun closeMatch() {
        _state.update {
            it.copy(
                bankMatching = null, bankSuggestions = null,
                bankOpenPartyBills = null,
            )
        }
    }

    /** Match the statement line to a book line, then reload the bank view. */
    fun matchBankLine(bookLineId: String) {
        // Returns without a request when no statement line is open.
        val line = _state.value.bankMatching ?: return
        call(
            fetch = { api.matchBankLine(line.id, BankMatchRequest(bookLineId)) },
        ) {
            _state.update { it.copy(message = "Matched.", bankMatching = null, bankSuggestions = null) }
            loadBank()
        }
    }

    /** A party was chosen: fetch their open bills for the allocation form. */
    fun loadBankOpenBills(partyId: String) {
        // Bills from a previously chosen party are dropped before the new fetch.
        _state.update { it.copy(bankOpenPartyBills = null) }
        call(
            fetch = { api.getOpenBills(partyId) },
            onLoaded = { od ->
                _state.update { it.copy(bankOpenPartyBills = od.bills) }
            },
        )
    }

    /** Book the bank movement against a party; an empty amounts map is sent as none. */
    fun bookBankParty(partyId: String, amounts: Map<String, String>) {
        // The line is read when booking starts, so closing or switching the panel afterwards does
        // not change which line is booked. With no panel open this does nothing.
        val line = _state.value.bankMatching ?: return
        call(
            fetch = {
                api.bookBankParty(
                    line.id,
                    BankPartyRequest(
                        partyId = partyId,
                        apply = amounts.takeIf { it.isNotEmpty() },
                        requestId = UUID.randomUUID().toString(),
                    ),
                )
            },
        ) {
            // A zero amount counts as a receipt; only negative amounts are reported as payments.
            _state.update {
                it.copy(
                    message = if (line.amount >= 0) "Receipt recorded." else "Payment recorded.",
                    bankMatching = null, bankSuggestions = null,
                    bankOpenPartyBills = null,
                )
            }
            loadBank()
        }
    }

    /** Book the bank movement as a settlement of the given kind; a blank fee is sent as "0". */
    fun bookBankSettlement(kind: String, fee: String) {
        // Returns without a request when no statement line is open.
        val line = _state.value.bankMatching ?: return
        call(
            fetch = {
                api.bookBankSettlement(
                    line.id,
                    BankSettlementRequest(
                        kind = kind,
                        fee = fee.ifBlank { "0" },
                        requestId = UUID.randomUUID().toString(),
                    ),
                )
            },
        ) {
            _state.update { it.copy(message = "Settlement recorded.", bankMatching = null, bankSuggestions = null) }
            loadBank()
        }
    }

    /** Apply an action to a statement line, then reload the bank view. */
    fun bankLineAction(line: BankStatementLineDto, action: String) {
        // Takes the line directly rather than from the match panel, so it works with no panel
        // open.
        call(fetch = { api.bankLineAction(line.id, action) }) { loadBank() }
    }

    // ── party records ──

    fun openRecord(line: BankStatementLineDto?) {
        // Passing null closes the record. Any open one resets party selection and saving state.
        _state.update { it.copy(recordLine = line, selectedParty = null, savingOpening = false) }
    }

}
