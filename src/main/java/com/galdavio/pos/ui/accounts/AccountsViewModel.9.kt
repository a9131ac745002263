package com.galdavio.pos.ui.accounts

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.ApiService
import com.galdavio.pos.data.remote.CreateLedgerRequest
import com.galdavio.pos.data.remote.OpeningBalanceRequest
import com.galdavio.pos.data.remote.VoucherDetailDto
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.update

class AccountsViewModel : ViewModel() {

    private val api: ApiService = ApiClient.service

    /** Creates a ledger, a new group on the fly if the user typed one
     *  instead of picking an existing group. */
    fun createLedger(name: String, groupId: String, opening: String, openingType: String, newGroup: String = "") {
        if (newGroup.isNotBlank()) {
            call(action = { api.createAccountGroup(mapOf("name" to newGroup.trim(), "parent_id" to groupId)) },
                onOk = { created -> createLedger(name, created.id, opening, openingType) })
            return
        }
        // A blank opening is sent as null, while setOpening sends a blank amount as "0".
        call(action = {
            api.createLedger(CreateLedgerRequest(name.trim(), groupId, opening.ifBlank { null }, openingType))
        }, onOk = {
            _state.update { it.copy(notice = "Ledger ${name.trim()} created.") }
            loadMasters()
            // reload the ledger list when it is the tab on screen
            if (_state.value.tab == AccountsTab.LEDGERS) refresh()
        })
    }

    /** Updates a ledger's opening balance, then re-opens the
     *  statement so the change is reflected right away. */
    fun setOpening(ledgerId: String, amount: String, openingType: String) {
        call(action = {
            api.setLedgerOpening(ledgerId, OpeningBalanceRequest(amount = amount.ifBlank { "0" }, openingType = openingType))
        }, onOk = {
            _state.update { it.copy(notice = "Opening balance saved.") }
            // refresh the statement so the change shows immediately
            val cur = _state.value.statement
            openStatement(ledgerId, cur?.from, cur?.to, _state.value.statementCentre)
            loadMasters()
        })
    }

    // ── voucher form ────────────────────────────────────────────────────
    fun showVoucherForm(show: Boolean) {
        _state.update {
            // Closing also clears editingVoucher, so the next open starts a new voucher instead of
            // editing the old one.
            if (!show) {
                it.copy(
                    showVoucherForm = false,
                    editingVoucher = null,
                )
            } else {
                // Every form field is reset here, so values from an earlier voucher or edit never
                // carry over.
                it.copy(
                    showVoucherForm = true,
                    voucherType = "PAYMENT",
                    voucherDate = AccountDates.today(),
                    voucherNarration = "",
                    // starts as a simple two-row Dr/Cr entry
                    voucherLines = listOf(VoucherLineInput(), VoucherLineInput()),
                    voucherError = null,
                    lastVoucherId = null,
                    voucherSaving = false,
                    costCentreId = null,
                    editingVoucher = null,
                    voucherLedgerQuery = "",
                )
            }
        }
    }

    // ── voucher detail ──────────────────────────────────────────────────
    fun openVoucher(id: String) {
        // The old error is cleared first, so a stale message never shows beside a fresh detail.
        _state.update { it.copy(error = null, voucherDetailLoading = true) }
        viewModelScope.launch {
            try {
                val res = api.getVoucher(id)
                val body = res.body()
                if (!res.isSuccessful || body == null) {
                    _state.update { it.copy(error = errorText(res), voucherDetailLoading = false) }
                    return@launch
                }
                _state.update { it.copy(voucherDetail = body, voucherDetailLoading = false) }
            } catch (e: Exception) {
                _state.update {
                    it.copy(error = "Can't reach the server. Check the connection and try again.", voucherDetailLoading = false)
                }
            }
        }
    }

    fun closeVoucher() { _state.update { it.copy(voucherDetail = null) } }

    /** Hand off a voucher's lines to the editable form for correction. */
    fun editVoucher(v: VoucherDetailDto) {
        // At least two rows are kept: a voucher with no lines opens as two blank rows, and one
        // with one line gets one blank row added.
        _state.update {
            it.copy(
                showVoucherForm = true,
                voucherType = v.voucherType,
                voucherDate = v.date,
                voucherNarration = v.narration ?: "",
                costCentreId = v.costCentreId,
                voucherLines = (v.lines ?: emptyList()).map { l ->
                    VoucherLineInput(
                        ledgerId = l.ledgerId,
                        debit = (l.debit ?: 0.0).takeIf { it > 0 }?.trimAmount() ?: "",
                        credit = (l.credit ?: 0.0).takeIf { it > 0 }?.trimAmount() ?: "",
                    )
                }.let { lines -> if (lines.size < 2) lines + List(2 - lines.size) { VoucherLineInput() } else lines },
                voucherError = null,
                voucherSaving = false,
                editingVoucher = v,
                voucherLedgerQuery = "",
            )
        }
    }

}
