/*
 * Shows the sales ledger: a width-capped invoice history list whose actions (sync, return,
 * exchange, cancel, bill estimate) are forwarded to the shared BillingViewModel. The screen keeps
 * no state of its own; every dialog below is composed only while a matching field of the view
 * model's uiState is set. Closing a dialog or finishing its action goes back through the view
 * model, which updates uiState and removes the dialog on recomposition.
 */
package com.galdavio.pos.ui.sales

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.galdavio.pos.ui.billing.BillingViewModel
import com.galdavio.pos.ui.billing.ExchangeDialog
import com.galdavio.pos.ui.billing.billEstimate
import com.galdavio.pos.ui.components.ManagerPinDialog
import com.galdavio.pos.ui.i18n.Lang
import com.galdavio.pos.ui.theme.GaldavioColors

/**
 * Sales ledger: historical invoices with sync, exchange, return and estimate billing actions.
 */
@Composable
fun SalesLedgerScreen(
    viewModel: BillingViewModel,
    onBackToBilling: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Both flows are collected as Compose state, so any new invoice list or uiState emission
    // recomposes the list and re-checks each dialog condition below.
    val allInvoices by viewModel.allInvoices.collectAsState()
    val ui by viewModel.uiState.collectAsState()
    // The context is captured here because the Toast callbacks run outside composition, where
    // LocalContext cannot be read.
    val ctx = LocalContext.current

    // The outer Box fills the screen and pins content to the top centre, so on screens wider than
    // 900 dp the capped list sits centred with background on both sides.
    Box(modifier = modifier.fillMaxSize().background(GaldavioColors.background), contentAlignment = Alignment.TopCenter) {
        SalesHistoryContent(
            invoices = allInvoices,
            isSyncing = ui.isSyncingInvoices,
            onSyncClick = { viewModel.syncInvoices(forceRefresh = true) },
            onReturnInvoice = { viewModel.openSalesReturnDialog(it) },
            onExchangeInvoice = { viewModel.openExchange(it) },
            onUploadInvoice = null,
            onCancelInvoice = { viewModel.askCancelBill(it) },
            modifier = Modifier
                .widthIn(max = 900.dp)
                .fillMaxSize()
                .background(GaldavioColors.background)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            onBillEstimate = { inv ->
                viewModel.billEstimate(inv)
                Toast.makeText(
                    ctx,
                    "Estimate ${inv.invoiceNumber} is on the counter: open Billing to charge it.",
                    Toast.LENGTH_LONG,
                ).show()
            },
        )
    }

    // Manager PIN dialog
    if (ui.showManagerPinDialog) {
        // PIN checking and the follow-up action both go through the view model; this dialog only
        // relays the entered PIN and the success or dismiss events.
        ManagerPinDialog(
            title = ui.managerPinActionTitle,
            description = ui.managerPinActionDescription,
            errorMessage = ui.pinErrorMessage,
            onVerifyPin = { pin -> viewModel.verifyManagerPin(pin) },
            onSuccess = { viewModel.onManagerPinSuccess() },
            onDismiss = { viewModel.dismissManagerPinDialog() },
        )
    }

    // Exchange dialog
    if (ui.exchangeFor != null) {
        // The message passed to onDone goes through Lang.tr before it is toasted.
        ExchangeDialog(viewModel = viewModel, onDone = { msg ->
            Toast.makeText(ctx, com.galdavio.pos.ui.i18n.Lang.tr(msg), Toast.LENGTH_LONG).show()
        })
    }

    // Sales return dialog
    if (ui.showSalesReturnDialog && ui.selectedInvoiceForReturn != null) {
        // The condition above checks that selectedInvoiceForReturn is non-null, which the !! below
        // depends on; isCheckingOut doubles as the dialog's busy flag.
        SalesReturnDialog(
            invoice = ui.selectedInvoiceForReturn!!,
            invoiceLines = ui.returnLines,
            isProcessing = ui.isCheckingOut,
            onValidate = { invoiceId, reason, refundMode, selectedLines, remarks ->
                viewModel.processSalesReturn(invoiceId, reason, refundMode, selectedLines, remarks)
            },
            onDismiss = { viewModel.closeSalesReturnDialog() },
            errorMessage = ui.returnError,
        )
    }

    // Credit Note success dialog
    val cn = ui.lastCreditNote
    // The credit note is copied into a local val so Kotlin can smart-cast it to non-null for the
    // dialog.
    if (cn != null) {
        val invForCreditNote = ui.lastCreditNoteInvoice
        val cnLines = ui.lastCreditNoteLines
        // The dialog stays on screen until closeCreditNoteSuccessDialog changes lastCreditNote in
        // uiState.
        CreditNoteSuccessDialog(
            creditNote = cn,
            originalInvoice = invForCreditNote,
            onDismiss = { viewModel.closeCreditNoteSuccessDialog() },
            lines = cnLines,
        )
    }
}
