/*
 * The Sell tab's checkout screens: the payment sheet, the saved-bill dialog, the undo bar and the
 * prompts for a parked checkout. CheckoutSheet keeps the entry state for each bill, keyed by the
 * active tab's id. From it the sheet works out what is left, whether the split is settled and
 * whether this payment may be added, then hands all of it to SheetActionsContent along with
 * viewModel::checkout. SaleDoneDialog shows while state.lastCompletedInvoice is set and consumes
 * viewModel.afterSave once. UndoSaleBar calls undoSaveBarPrint after eight seconds.
 * ParkedCheckoutDialogs sends each prompt back through resumeCheckout, approveWithPin,
 * askCreditOverride or dropParkedCheckout.
 */
package com.galdavio.pos.ui.billing

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.data.remote.PaymentRequestDto
import com.galdavio.pos.data.store.StoreProfile
import com.galdavio.pos.hardware.printer.PrinterService
import com.galdavio.pos.hardware.printer.ThermalPrinterManager
import com.galdavio.pos.ui.components.ErrorLine
import com.galdavio.pos.ui.components.GaldavioDialog
import com.galdavio.pos.ui.components.GaldavioDialogActions
import com.galdavio.pos.ui.components.ManagerPinDialog
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.payments.GatewayQrDialog
import com.galdavio.pos.ui.payments.qrBitmap
import com.galdavio.pos.ui.printer.PrinterShareHelper
import com.galdavio.pos.ui.printer.ThermalReceiptPreviewDialog
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.util.formatIndianCurrencyDecimal
import java.util.UUID
import kotlinx.coroutines.delay

/** The modes the sheet offers, with their chip labels. */
internal val PAY_MODES = listOf("CASH" to "Cash", "UPI" to "UPI", "CARD" to "Card", "KHATA_CREDIT" to "Credit")

/** "AUTO" opens on the mode last paid by ([rememberMode]), cash the first time. */
internal fun initialMode(selection: String, uiPrefs: android.content.SharedPreferences): String =
    if (selection != "AUTO") selection
    else uiPrefs.getString("last_payment_mode", null)?.takeIf { m -> PAY_MODES.any { it.first == m } } ?: "CASH"

/** What a split still lacks: the bill less the payments added (never below zero). */
internal fun splitRemaining(grandTotal: Double, applied: List<AppliedPaymentItem>): Double =
    (grandTotal - applied.sumOf { it.amount }).coerceAtLeast(0.0)

/**
 * The payment sheet: mode chips; for cash the amount received with change or short
 * ([CheckoutSheetPart]); the shop's UPI QR, or the payment gateway's when the shop takes online
 * payments; a reference for UPI and card; the customer for credit; split payments part by part;
 * then Save ([SheetActionsContent]), which posts the bill through [checkout].
 */
@Composable
fun CheckoutSheet(viewModel: BillingViewModel, state: BillingUiState) {
    val context = LocalContext.current
    // With no active tab the sheet draws nothing.
    val tab = state.activeTab ?: return
    // The preferences object is remembered so it is not fetched again on each recomposition;
    // SheetActionsContent gets it too.
    val uiPrefs = remember { context.getSharedPreferences("galdavio_ui", Context.MODE_PRIVATE) }
    val grandTotal = state.grandTotal
    // These are keyed on the tab id, so switching to another bill tab starts with an empty parts
    // list and empty fields, while the same tab keeps what was typed across recompositions.
    val appliedPayments = remember(tab.tab.id) { mutableStateListOf<AppliedPaymentItem>() }
    val selectedMode = remember(tab.tab.id) { mutableStateOf(initialMode(state.paymentModeSelection, uiPrefs)) }
    val cashReceivedText = remember(tab.tab.id) { mutableStateOf("") }
    val splitMode = remember(tab.tab.id) { mutableStateOf(false) }
    val partAmountText = remember(tab.tab.id) { mutableStateOf("") }
    val refNumberText = remember(tab.tab.id) { mutableStateOf("") }
    val intoAccount = remember(tab.tab.id) { mutableStateOf("") }
    // These are not keyed on the tab, so they outlive a tab switch and reset only when the sheet
    // leaves composition.
    val liveRequests = remember { mutableStateOf(emptyList<PaymentRequestDto>()) }
    val cancellingRequests = remember { mutableStateOf(false) }
    val showGatewayQr = remember { mutableStateOf(false) }
    // One id per bill, so a gateway request made now is found again when the bill is posted.
    val checkoutUuid = remember(tab.tab.id) { tab.tab.checkoutUuid ?: UUID.randomUUID().toString() }
    // The new id is written to the tab's row only when the tab had none, and the effect runs once
    // for each id.
    LaunchedEffect(checkoutUuid) { if (tab.tab.checkoutUuid == null) viewModel.database.cartTabDao().setCheckoutUuid(tab.tab.id, checkoutUuid) }

    val mode = selectedMode.value
    val remaining = splitRemaining(grandTotal, appliedPayments)
    // Settled needs split mode and at least one part; the 0.004 tolerance absorbs floating sums,
    // e.g. parts 33.33 + 33.33 + 33.34 on a 100.00 bill leave a tiny remainder that still counts
    // as settled.
    val settled = splitMode.value && appliedPayments.isNotEmpty() && remaining <= 0.004
    val overpaid = appliedPayments.sumOf { it.amount } > grandTotal + 0.004
    // In split mode this is the typed part, or the whole remainder when the field is empty or
    // unparseable; otherwise it is the whole bill. Example: bill 500 with 200 already added and an
    // empty field gives 300, and typing 150 gives 150.
    val thisPayment = if (splitMode.value) partAmountText.value.toDoubleOrNull() ?: remaining else grandTotal
    // An empty or unparseable entry counts as zero received, so cash cannot pass until enough is
    // typed.
    val cashReceived = cashReceivedText.value.toDoubleOrNull() ?: 0.0
    val gateway = StoreProfile.current.onlinePayments && mode == "UPI"
    // Example: cash of 250 due with 249.997 received passes through the tolerance; in split mode a
    // typed 350 against 300 remaining fails; credit needs a selected party.
    val canPayThis = thisPayment > 0.004 && (!splitMode.value || thisPayment <= remaining + 0.004) && when (mode) {
        "CASH" -> cashReceived + 0.004 >= thisPayment
        "KHATA_CREDIT" -> state.selectedParty != null
        else -> true
    }
    // Below 600 dp the dialog is 400 dp wide and the cash part stacks in a column.
    val compact = LocalConfiguration.current.screenWidthDp < 600
    val address = PrinterService.getSavedPrinterAddress(context)
    // Reassigned on every composition so SheetActionsContent sees the current value: true unless
    // the gateway is in use and the bill is not yet settled.
    val gatewayReady = remember { mutableStateOf(true) }
    gatewayReady.value = !gateway || settled

    // While the bill is posting the dialog cannot be dismissed.
    GaldavioDialog(
        title = "Payment · ${formatIndianCurrencyDecimal(grandTotal)}",
        onDismiss = viewModel::closeCheckout,
        subtitle = state.selectedParty?.name,
        width = if (compact) 400.dp else 720.dp,
        scrollable = true,
        canDismiss = !state.isCheckingOut,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Changing the mode leaves the typed cash, reference and part amounts as they are.
            PAY_MODES.forEach { (m, label) ->
                FilterChip(selected = mode == m, onClick = { selectedMode.value = m }, label = { Text(label) })
            }
        }
        if (splitMode.value) {
            appliedPayments.forEach {
                Text("${modeText(it.mode)} · ${formatIndianCurrencyDecimal(it.amount)}", color = GaldavioColors.textSecondary, fontSize = 13.sp)
            }
            // The filter keeps only digits and dots; text that still fails to parse, such as
            // "1.2.3", makes thisPayment fall back to the remainder.
            if (!settled) OutlinedTextField(
                value = partAmountText.value,
                onValueChange = { v -> partAmountText.value = v.filter { it.isDigit() || it == '.' } },
                label = { Text("This payment (${formatIndianCurrencyDecimal(remaining)} left)") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // Once the split is settled the per-mode inputs are hidden, leaving the parts list and the
        // actions.
        if (!settled) when (mode) {
            "CASH" -> {
                // Example: with 250 due, 300 received gives change 50 and short 0, while 200
                // received gives short 50 and change 0.
                val part = CheckoutSheetPart(
                    compact, thisPayment, appliedPayments, cashReceived, cashReceivedText, splitMode,
                    shortAmount = (thisPayment - cashReceived).coerceAtLeast(0.0),
                    change = (cashReceived - thisPayment).coerceAtLeast(0.0),
                )
                // On narrow screens the cash part fills the width in a column; otherwise its
                // pieces sit side by side with equal weight.
                if (compact) Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { part(Modifier.fillMaxWidth()) }
                else Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) { part(Modifier.weight(1f)) }
            }
            "KHATA_CREDIT" -> CustomerRowContent(
                needsCustomer = state.selectedParty == null,
                selectedParty = state.selectedParty,
                onOpenCustomerSelector = { viewModel.showPartySelector(true) },
            )
            else -> {
                // The gateway path has no reference field, because a captured payment carries its
                // request id.
                if (gateway) {
                    OutlinedButton(onClick = { showGatewayQr.value = true }) {
                        Text("Show payment QR · ${formatIndianCurrencyDecimal(thisPayment)}")
                    }
                } else if (mode == "UPI") {
                    // With no link the hint below is shown instead of a QR.
                    val link = StoreProfile.upiLink(thisPayment)
                    // The bitmap is rebuilt only when the link changes, which happens when the
                    // amount changes; it is drawn at 320 px.
                    val qr = remember(link) { link?.let { qrBitmap(it, 320) } }
                    if (qr != null) Image(qr.asImageBitmap(), "UPI QR", Modifier.size(180.dp).align(Alignment.CenterHorizontally))
                    else Text("Add the shop's UPI id to show a QR here.", color = GaldavioColors.textSecondary, fontSize = 13.sp)
                }
                // The reference field shows for card and for UPI without the gateway.
                if (!gateway) OutlinedTextField(
                    value = refNumberText.value,
                    onValueChange = { refNumberText.value = it },
                    label = { Text(if (mode == "UPI") "UPI reference (optional)" else "Card slip / last 4 digits (optional)") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
        ErrorLine(state.paymentSheetError)
        // The printer counts only when an address is saved and it is not "MOCK_PRINTER".
        SheetActionsContent(
            settled = settled,
            hasPrinter = address != null && address != "MOCK_PRINTER",
            isCheckingOut = state.isCheckingOut,
            missingFields = null,
            overpaid = overpaid,
            appliedPayments = appliedPayments,
            uiPrefs = uiPrefs,
            onCompleteCheckout = viewModel::checkout,
            selectedMode = selectedMode,
            grandTotal = grandTotal,
            refNumberText = refNumberText,
            intoAccount = intoAccount,
            cashReceived = cashReceived,
            thisPayment = thisPayment,
            canPayThis = canPayThis,
            partAmountText = partAmountText,
            cashReceivedText = cashReceivedText,
            needsCustomer = mode == "KHATA_CREDIT" && state.selectedParty == null,
            onOpenCustomerSelector = { viewModel.showPartySelector(true) },
            compact = compact,
            splitMode = splitMode,
            gatewayReady = gatewayReady,
            liveRequests = liveRequests,
            cancellingRequests = cancellingRequests,
        )
    }
    if (showGatewayQr.value) {
        // The dialog is passed the request ids already recorded as parts of this bill. onPaid adds
        // the part, turns on split mode and clears the part field so the next amount falls back to
        // the remainder. Example: on a 500 bill paid in full by the gateway, the remainder becomes
        // 0, the split is settled and gatewayReady turns true.
        GatewayQrDialog(
            amount = thisPayment,
            note = tab.tab.title,
            checkoutUuid = checkoutUuid,
            excludedRequestIds = appliedPayments.mapNotNull { it.paymentRequestId }.toSet(),
            onPaid = { req ->
                showGatewayQr.value = false
                // A captured gateway payment stands as a part of the bill, so Save sends it as it is.
                appliedPayments.add(AppliedPaymentItem("UPI", thisPayment, paymentRequestId = req.id))
                splitMode.value = true
                partAmountText.value = ""
            },
            onDismiss = { showGatewayQr.value = false },
        )
    }
}

/**
 * After a save: the bill's number, change due and a UPI QR for what is left on credit; Print
 * (preview), WhatsApp and New bill. What the sheet asked to follow the save runs once here:
 * "PRINT" prints (on failure the preview opens), "WHATSAPP" prints when a printer is set and
 * shares the text; with neither, the shop's auto-print setting decides.
 */
@Composable
fun SaleDoneDialog(viewModel: BillingViewModel, state: BillingUiState) {
    // This shows only while a completed invoice is set; finishSale clears it.
    val invoice = state.lastCompletedInvoice ?: return
    val context = LocalContext.current
    // Keyed on the invoice id, so each new sale starts with no print failure and no preview open.
    val autoPrintFailed = remember(invoice.id) { mutableStateOf(false) }
    val showPreview = remember(invoice.id) { mutableStateOf(false) }
    val phone = state.selectedParty?.phone
    // The effect runs once per invoice. afterSave is read and then cleared, so later
    // recompositions do not print or share again. Examples: null with auto-print on prints;
    // "WHATSAPP" without a real printer only shares.
    LaunchedEffect(invoice.id) {
        val after = viewModel.afterSave.value
        viewModel.afterSave.value = null
        val address = PrinterService.getSavedPrinterAddress(context)
        val hasPrinter = address != null && address != "MOCK_PRINTER"
        if (after == "PRINT" || (after == null && PrinterService.isAutoPrintEnabled(context)) || (after == "WHATSAPP" && hasPrinter)) {
            autoPrintInvoice(context, invoice, null, autoPrintFailed, showPreview)
        }
        // The share runs after the print attempt, in the same coroutine.
        if (after == "WHATSAPP") PrinterShareHelper.shareWhatsApp(context, ThermalPrinterManager.generateWhatsAppInvoiceText(invoice), phone)
    }
    GaldavioDialog(title = "Bill ${invoice.invoiceNumber} saved", onDismiss = viewModel::finishSale, width = 420.dp) {
        Text(formatIndianCurrencyDecimal(invoice.grandTotal), fontSize = 28.sp, fontWeight = FontWeight.Bold, color = GaldavioColors.textPrimary)
        // The tendered value is shown here as the change due, and only above the 0.004 tolerance;
        // finishSale resets it to zero.
        if (state.tendered > 0.004) {
            Text("Change due ${formatIndianCurrencyDecimal(state.tendered)}", fontSize = 18.sp, color = GaldavioColors.successGreen)
        }
        // The credit line and QR show only when the view model has supplied a bitmap.
        state.upiQrBitmap?.let {
            Text("On credit ${formatIndianCurrencyDecimal(invoice.creditAmount)}; scan to pay", fontSize = 13.sp, color = GaldavioColors.textSecondary)
            Image(it.asImageBitmap(), "UPI QR", Modifier.size(180.dp))
        }
        if (autoPrintFailed.value) Text("Couldn't print. Check the printer and print from the preview.", color = GaldavioColors.warningAmber, fontSize = 12.sp)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Print opens the preview and does not print directly.
            OutlinedButton(onClick = { showPreview.value = true }, modifier = Modifier.weight(1f)) { Text("Print") }
            OutlinedButton(
                onClick = { PrinterShareHelper.shareWhatsApp(context, ThermalPrinterManager.generateWhatsAppInvoiceText(invoice), phone) },
                modifier = Modifier.weight(1f),
            ) { Text("WhatsApp") }
            // New bill does the same as dismissing: finishSale moves the pending undo into the
            // undo bar.
            OutlinedButton(onClick = viewModel::finishSale, modifier = Modifier.weight(1f)) { Text("New bill") }
        }
    }
    if (showPreview.value) ThermalReceiptPreviewDialog(invoice, customerPhone = phone, onDismiss = { showPreview.value = false })
}

/** The undo bar after a save: Undo within 8 s, after which the sale stands and prints if asked. */
@Composable
fun UndoSaleBar(viewModel: BillingViewModel, bar: UndoBar) {
    val context = LocalContext.current
    // Keyed on the invoice id; if the bar leaves composition before the eight seconds pass, the
    // effect is cancelled and undoSaveBarPrint is not called from here.
    LaunchedEffect(bar.invoice.id) {
        delay(8_000)
        undoSaveBarPrint(viewModel, bar, context)
    }
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp), color = GaldavioColors.textPrimary) {
        Row(Modifier.padding(horizontal = 14.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Saved ${bar.invoice.invoiceNumber} · ${formatIndianCurrencyDecimal(bar.invoice.grandTotal)}",
                color = GaldavioColors.surface, fontSize = 14.sp, modifier = Modifier.weight(1f),
            )
            // Disabled while busy; undoLastSale sets busy for the request and clears it again if
            // the undo fails.
            TextButton(onClick = viewModel::undoLastSale, enabled = !bar.busy) { Text("Undo", fontWeight = FontWeight.Bold) }
        }
    }
}

/**
 * A checkout the server or the rules stopped, parked until it is fixed: the manager's PIN for
 * line overrides or credit, the customer's identity for a large B2C bill, or a credit limit
 * that a manager may override. Cancel keeps the bill.
 */
@Composable
fun ParkedCheckoutDialogs(viewModel: BillingViewModel, state: BillingUiState) {
    // Dismissing the dialog drops the parked checkout. approveWithPin returns false on a wrong
    // PIN, and on success hides the dialog and resumes the checkout.
    if (state.showManagerPinDialog) {
        ManagerPinDialog(
            title = state.managerPinActionTitle,
            onDismiss = viewModel::dropParkedCheckout,
            subtitle = state.managerPinActionDescription,
            onVerify = { viewModel.approveWithPin(it) },
            errorMessage = state.pinErrorMessage,
        )
    }
    // Only the second value of the prompt is shown, as the message. "Save the bill" is enabled
    // once a party is chosen, and resumes with no credit approval id.
    state.identityPrompt?.let { (_, detail) ->
        GaldavioDialog(title = "Customer details needed", onDismiss = viewModel::dropParkedCheckout, message = detail, width = 420.dp) {
            CustomerRowContent(needsCustomer = true, selectedParty = state.selectedParty, onOpenCustomerSelector = { viewModel.showPartySelector(true) })
            GaldavioDialogActions(
                viewModel::dropParkedCheckout, "Save the bill", { viewModel.resumeCheckout(null) },
                enabled = state.selectedParty != null,
            )
        }
    }
    // The override calls askCreditOverride, which clears this error and opens the PIN dialog for
    // CREDIT_OVERRIDE, so the approval id from that PIN goes with the resumed sale.
    state.creditLimitError?.let { detail ->
        GaldavioDialog(title = "Credit limit", onDismiss = viewModel::dropParkedCheckout, message = detail, width = 420.dp) {
            GaldavioDialogActions(viewModel::dropParkedCheckout, "Manager override", viewModel::askCreditOverride)
        }
    }
}
