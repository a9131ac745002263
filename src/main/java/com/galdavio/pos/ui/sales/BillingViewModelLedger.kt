package com.galdavio.pos.ui.sales

import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.galdavio.pos.data.local.entities.InvoiceEntity
import com.galdavio.pos.data.remote.CreditNoteLine
import com.galdavio.pos.data.remote.InvoiceResponse
import com.galdavio.pos.data.remote.SalesReturnItemRequest
import com.galdavio.pos.data.remote.SalesReturnRequest
import com.galdavio.pos.data.remote.VerifyPinRequest
import com.galdavio.pos.data.remote.problem
import com.galdavio.pos.ui.billing.BillingViewModel
import com.galdavio.pos.ui.billing.ManagerPinPurpose
import com.galdavio.pos.ui.billing.ReturnLineUi
import com.galdavio.pos.ui.billing.parseReturnLines
import com.galdavio.pos.ui.components.formatQuantity
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// ── The Bills tab's actions on the Sell view model (SalesLedgerScreen) ──

/** A server bill as the Room row the Bills tab lists; the whole bill is kept in rawJson. */
internal fun InvoiceResponse.toInvoiceEntity() = InvoiceEntity(
    id = id, invoiceNumber = invoiceNumber, invoiceDate = invoiceDate, docType = docType, partyName = partyName,
    paymentStatus = paymentStatus, status = status, grandTotal = grandTotal,
    itemsSummary = items.joinToString(", ") { "${it.productName} x${formatQuantity(it.quantity)}" },
    rawJson = Gson().toJson(this),
)

/** Fetches the server's bills into Room; without [forceRefresh], only while Room has none. */
fun BillingViewModel.syncInvoices(forceRefresh: Boolean = false) {
    if (_uiState.value.isSyncingInvoices || (!forceRefresh && allInvoices.value.isNotEmpty())) return
    _uiState.update { it.copy(isSyncingInvoices = true) }
    viewModelScope.launch {
        runCatching { apiService.getInvoices().body()?.results }.getOrNull()
            ?.let { bills -> database.invoiceDao().insertInvoices(bills.map { it.toInvoiceEntity() }) }
        _uiState.update { it.copy(isSyncingInvoices = false) }
    }
}

// ── Cancel (manager PIN) ──

/** A bill that isn't cancelled or returned already can be cancelled; the server has the last word. */
internal fun canCancelBill(invoice: InvoiceEntity): Boolean =
    invoice.status != "CANCELLED" && invoice.status != "RETURNED"

/** Cancel on the Bills tab: asks for a manager's PIN first (see [verifyManagerPin]). */
fun BillingViewModel.askCancelBill(invoice: InvoiceEntity) = _uiState.update {
    it.copy(
        showManagerPinDialog = true, managerPinPurpose = ManagerPinPurpose.GENERAL, cancelFor = invoice, pinErrorMessage = null,
        managerPinActionTitle = "Cancel bill ${invoice.invoiceNumber}",
        managerPinActionDescription = "A manager's PIN cancels the bill; its stock and payments go back.",
    )
}

/**
 * Checks a manager's PIN; with a bill waiting to be cancelled, asks the server whether it can go
 * and cancels it under the PIN's approval. False, with the reason in pinErrorMessage, when a step
 * refuses.
 */
suspend fun BillingViewModel.verifyManagerPin(pin: String): Boolean {
    val bill = _uiState.value.cancelFor
    val error = try {
        val r = apiService.verifyPin(VerifyPinRequest(pin, action = "CANCEL_INVOICE"))
        val approval = r.body()?.approvalId
        when {
            !r.isSuccessful || approval == null -> "That PIN didn't work. A manager's PIN is needed."
            bill == null -> null
            else -> cancelBill(bill, approval)
        }
    } catch (e: Exception) {
        "Can't reach the server. The bill was not cancelled."
    }
    _uiState.update { it.copy(pinErrorMessage = error) }
    return error == null
}

/** GET cancel (may it go?) then POST cancel; null when the bill is cancelled, else why not. */
private suspend fun BillingViewModel.cancelBill(bill: InvoiceEntity, approval: String): String? {
    val check = apiService.cancelCheck(bill.id)
    if (!check.isSuccessful) return check.problem()
    if (check.body()?.canCancel == false) {
        return check.body()?.problems.orEmpty().joinToString("\n").ifBlank { "This bill can't be cancelled." }
    }
    val resp = apiService.cancelSale(bill.id, mapOf("approval_id" to approval, "reason" to "Cancelled from Bills"))
    if (!resp.isSuccessful) return resp.problem()
    database.invoiceDao().updateStatus(bill.id, "CANCELLED")
    return null
}

fun BillingViewModel.onManagerPinSuccess() = dismissManagerPinDialog()

fun BillingViewModel.dismissManagerPinDialog() = _uiState.update {
    it.copy(showManagerPinDialog = false, cancelFor = null, pinErrorMessage = null, managerPinActionTitle = "", managerPinActionDescription = "")
}

// ── Return → credit note, exchange ──

fun BillingViewModel.openSalesReturnDialog(invoice: InvoiceEntity) = _uiState.update {
    it.copy(showSalesReturnDialog = true, selectedInvoiceForReturn = invoice, returnLines = parseReturnLines(invoice.rawJson), returnError = null)
}

fun BillingViewModel.closeSalesReturnDialog() = _uiState.update {
    it.copy(showSalesReturnDialog = false, selectedInvoiceForReturn = null, returnLines = emptyList(), returnError = null)
}

/** Why [picked] (quantity per invoice line) can't come back, or null when it can. */
internal fun returnProblem(lines: List<ReturnLineUi>, picked: Map<String, Double>): String? {
    if (picked.values.none { it > 0.0 }) return "Enter how many of an item come back."
    val over = lines.firstOrNull { (picked[it.invoiceItemId] ?: 0.0) > it.remaining + 1e-9 }
    return over?.let { "Only ${formatQuantity(it.remaining)} of ${it.name} can come back." }
}

/** Returns [selectedLines] of bill [invoiceId] for a credit note, refunded by [refundMode]. */
fun BillingViewModel.processSalesReturn(
    invoiceId: String, reason: String, refundMode: String, selectedLines: Map<String, Double>, remarks: String,
) {
    val s = _uiState.value
    val problem = returnProblem(s.returnLines, selectedLines)
    if (problem != null) return _uiState.update { it.copy(returnError = problem) }
    val back = selectedLines.filterValues { it > 0.0 }
    _uiState.update { it.copy(isCheckingOut = true, returnError = null) }
    viewModelScope.launch {
        try {
            val resp = apiService.returnSale(invoiceId, SalesReturnRequest(
                refundMode = refundMode,
                reason = listOf(reason, remarks.trim()).filter { it.isNotBlank() }.joinToString(": "),
                items = back.map { (id, q) -> SalesReturnItemRequest(id, q) },
            ))
            val note = resp.body()
            if (resp.isSuccessful && note != null) {
                val lines = s.returnLines.filter { it.invoiceItemId in back }
                    .map { CreditNoteLine(it.name, back.getValue(it.invoiceItemId), back.getValue(it.invoiceItemId) * it.unitAmount) }
                _uiState.update {
                    it.copy(
                        isCheckingOut = false, showSalesReturnDialog = false, selectedInvoiceForReturn = null, returnLines = emptyList(),
                        lastCreditNote = note, lastCreditNoteInvoice = s.selectedInvoiceForReturn, lastCreditNoteLines = lines,
                    )
                }
            } else _uiState.update { it.copy(isCheckingOut = false, returnError = resp.problem()) }
        } catch (e: Exception) {
            _uiState.update { it.copy(isCheckingOut = false, returnError = "No connection. Nothing was returned.") }
        }
    }
}

fun BillingViewModel.closeCreditNoteSuccessDialog() = _uiState.update {
    it.copy(lastCreditNote = null, lastCreditNoteInvoice = null, lastCreditNoteLines = emptyList())
}

/** Opens the exchange of [invoice]: its lines, less what already came back. */
fun BillingViewModel.openExchange(invoice: InvoiceEntity) = _uiState.update {
    it.copy(exchangeFor = invoice, exchangeLines = parseReturnLines(invoice.rawJson))
}
