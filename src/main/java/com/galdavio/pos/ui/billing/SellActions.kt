package com.galdavio.pos.ui.billing

import androidx.lifecycle.viewModelScope
import com.galdavio.pos.data.remote.RawPaymentInput
import com.galdavio.pos.data.remote.ShiftCloseRequest
import com.galdavio.pos.data.remote.ShiftExpenseRequest
import com.galdavio.pos.data.remote.ShiftOpenRequest
import com.galdavio.pos.data.remote.VerifyPinRequest
import com.galdavio.pos.data.remote.problem
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// The payment sheet's and the shift's actions on the Sell tab.

/** Save on the payment sheet: posts the active bill with [payments]; [after] is what follows ("PRINT", "WHATSAPP" or null). */
fun BillingViewModel.checkout(payments: List<RawPaymentInput>, tenderAmount: Double, after: String?) {
    val s = _uiState.value
    if (s.isCheckingOut || s.activeTab == null) return
    afterSave.value = after
    pendingCheckoutArgs = BillingViewModel.PendingCheckoutArgs(payments, s.branchId.orEmpty(), s.counterId.orEmpty(), tenderAmount, null)
    resumeCheckout(null)
}

/** Posts the parked checkout again: after a manager's approval, the customer's identity or a credit override. */
fun BillingViewModel.resumeCheckout(creditApprovalId: String?) {
    val args = pendingCheckoutArgs ?: return
    val tab = _uiState.value.activeTab ?: return
    pendingCheckoutArgs = null
    _uiState.update { it.copy(isCheckingOut = true, paymentSheetError = null, errorMessage = null, identityPrompt = null, creditLimitError = null) }
    viewModelScope.launch {
        completeCheckoutSale(tab, args.payments, args.branchId, args.counterId, args.tenderAmount,
            creditApprovalId ?: args.creditApprovalId, System.currentTimeMillis())
    }
}

/** A credit-limit stop: a manager's PIN may override it ([ManagerPinPurpose.CREDIT_OVERRIDE]). */
fun BillingViewModel.askCreditOverride() {
    if (_uiState.value.creditLimitError == null || pendingCheckoutArgs == null) return
    _uiState.update {
        it.copy(
            creditLimitError = null, showManagerPinDialog = true, managerPinPurpose = ManagerPinPurpose.CREDIT_OVERRIDE,
            managerPinActionTitle = "Manager approval: credit", managerPinActionDescription = it.creditLimitError.orEmpty(),
        )
    }
}

/**
 * The manager PIN for the parked checkout: line overrides get the approval on each waiting line,
 * a credit override goes with the sale. False for a wrong PIN or no approval.
 */
suspend fun BillingViewModel.approveWithPin(pin: String): Boolean {
    val purpose = _uiState.value.managerPinPurpose
    val action = if (purpose == ManagerPinPurpose.CREDIT_OVERRIDE) "CREDIT_OVERRIDE" else "PRICE_OVERRIDE"
    val id = runCatching { apiService.verifyPin(VerifyPinRequest(pin, action = action)).takeIf { it.isSuccessful }?.body()?.approvalId }
        .getOrNull() ?: return false
    _uiState.update { it.copy(showManagerPinDialog = false, pinErrorMessage = null) }
    if (purpose == ManagerPinPurpose.LINE_APPROVALS) pendingApprovalItemIds.forEach { checkoutLineApprovals[it] = id }
    resumeCheckout(if (purpose == ManagerPinPurpose.CREDIT_OVERRIDE) id else null)
    return true
}

/** Closes a parked checkout's prompt (PIN, identity, credit) without posting; the bill stays. */
fun BillingViewModel.dropParkedCheckout() {
    pendingCheckoutArgs = null
    _uiState.update { it.copy(showManagerPinDialog = false, identityPrompt = null, creditLimitError = null) }
}

fun BillingViewModel.closeCheckout() = _uiState.update { it.copy(showCheckoutModal = false, paymentSheetError = null) }

/** The saved bill's view is closed: its undo bar shows for the rest of the window. */
fun BillingViewModel.finishSale() {
    _uiState.update { it.copy(lastCompletedInvoice = null, upiQrBitmap = null, tendered = 0.0, undoBar = pendingUndo) }
    pendingUndo = null
}

/** Undo on the undo bar: the server cancels the sale and the bill comes back as it was. */
fun BillingViewModel.undoLastSale() {
    val bar = _uiState.value.undoBar ?: return
    if (bar.busy) return
    _uiState.update { it.copy(undoBar = bar.copy(busy = true)) }
    viewModelScope.launch {
        val resp = runCatching { apiService.undoSale(bar.invoice.id) }.getOrNull()
        if (resp?.isSuccessful == true) {
            database.cartTabDao().insertTab(bar.tab)
            bar.items.forEach { database.cartTabDao().insertItem(it) }
            database.invoiceDao().updateStatus(bar.invoice.id, "CANCELLED")
            bar.items.filter { !it.productId.isNullOrBlank() }.forEach { database.productCacheDao().adjustStock(it.productId!!, it.baseQuantity) }
            _uiState.update { it.copy(undoBar = null, activeTabId = bar.tab.id, noticeMessage = "Sale ${bar.invoice.invoiceNumber} undone; the bill is back.") }
            syncActiveShift()
        } else {
            _uiState.update {
                it.copy(undoBar = bar.copy(busy = false), errorMessage = resp?.let { r -> problem(r) } ?: "No connection. The sale stands.")
            }
        }
    }
}

// ── Shift ──

/** The shift gate's Open: starts a shift on this counter with [float] in the drawer. */
fun BillingViewModel.openShift(float: Double) {
    if (_uiState.value.isOpeningShift) return
    _uiState.update { it.copy(isOpeningShift = true, shiftError = null) }
    viewModelScope.launch {
        try {
            val resp = apiService.openShift(ShiftOpenRequest(_uiState.value.counterId.orEmpty(), float))
            val dto = resp.body()
            if (resp.isSuccessful && dto != null) showShift(dto)
            else _uiState.update { it.copy(shiftError = problem(resp)) }
        } catch (e: Exception) {
            _uiState.update { it.copy(shiftError = "Can't reach the server. The shift was not opened.") }
        }
        _uiState.update { it.copy(isOpeningShift = false) }
    }
}

fun BillingViewModel.retryShift() {
    _uiState.update { it.copy(shiftState = ShiftState.CHECKING) }
    viewModelScope.launch { syncActiveShift() }
}

fun BillingViewModel.showShiftSheet(show: Boolean) = _uiState.update { it.copy(showShiftManageSheet = show) }

/** From the shift sheet: Close shift, Cash drop or Petty expense. */
fun BillingViewModel.openShiftDialog(which: String) {
    _uiState.update { it.copy(showShiftManageSheet = false, cashDropError = null, pettyExpenseError = null) }
    when (which) {
        "CLOSE" -> viewModelScope.launch { openShiftCloseDialogWithGuard() }
        "DROP" -> _uiState.update { it.copy(showCashDropDialog = true) }
        else -> _uiState.update { it.copy(showPettyExpenseDialog = true) }
    }
}

fun BillingViewModel.closeShiftDialogs() = _uiState.update {
    it.copy(showShiftCloseDialog = false, showCashDropDialog = false, showPettyExpenseDialog = false)
}

/** Closes this counter's shift (or the one left open) on the counted cash; the Z report follows. */
suspend fun BillingViewModel.closeShift(counted: Double, note: String): String? {
    val id = _uiState.value.leftOpenShift?.id ?: _uiState.value.activeShift?.id ?: return "No shift is open on this counter."
    return try {
        val resp = apiService.closeShift(id, ShiftCloseRequest(counted, note))
        val body = resp.body()
        if (!resp.isSuccessful || body == null) return problem(resp)
        database.shiftDao().clearShifts()
        _uiState.update {
            it.copy(showShiftCloseDialog = false, lastZReport = body.zReport, shiftState = ShiftState.CLOSED, leftOpenShift = null)
        }
        null
    } catch (e: Exception) {
        "No connection. The shift is still open."
    }
}

fun BillingViewModel.dismissZReport() = _uiState.update { it.copy(lastZReport = null) }

fun BillingViewModel.cashDrop(amount: Double, note: String) {
    val shift = _uiState.value.activeShift ?: return
    _uiState.update { it.copy(cashDropRecorded = false, cashDropError = null) }
    viewModelScope.launch { recordCashDrop(shift, amount, note) }
}

/** Cash paid out of the drawer for a small expense, on this shift. */
fun BillingViewModel.pettyExpense(amount: Double, reason: String) {
    val shift = _uiState.value.activeShift ?: return
    viewModelScope.launch {
        val error = try {
            val resp = apiService.recordShiftExpense(shift.id, ShiftExpenseRequest(amount, reason = reason))
            if (resp.isSuccessful) null else problem(resp)
        } catch (e: Exception) {
            "No connection. The expense was not recorded."
        }
        _uiState.update { it.copy(pettyExpenseError = error, showPettyExpenseDialog = error != null, noticeMessage = if (error == null) "Expense recorded." else it.noticeMessage) }
        if (error == null) syncActiveShift()
    }
}

/** A quick-mode button under the bill: the whole bill in [mode], saved without the sheet or the bill view. */
fun BillingViewModel.quickPay(mode: String) {
    val total = _uiState.value.grandTotal
    oneTapSave = true
    checkout(listOf(RawPaymentInput(mode, total)), if (mode == "CASH") total else 0.0, null)
}
