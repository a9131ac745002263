/*
 * Builds the checkout sheet's action buttons and decides, from the sale's stage, what the main
 * button says, when it is enabled and what it does. There are three stages. In the settled stage
 * the split payments already cover the bill. In split mode each press books one part payment into
 * appliedPayments. Otherwise it is a single payment that saves grandTotal in the selected mode, or
 * opens the customer selector when credit still lacks a customer. Every save goes through
 * saveCheckout, which turns the entered state into RawPaymentInput items, the cash tendered and an
 * after-save action ("PRINT", "WHATSAPP" or null), then hands them to onCompleteCheckout. The
 * MutableState entry fields belong to the caller; this code only reads them and, after booking a
 * part, clears some of them.
 */
package com.galdavio.pos.ui.billing

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.graphics.Color
import com.galdavio.pos.data.remote.PaymentRequestDto
import com.galdavio.pos.data.remote.RawPaymentInput
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.util.formatIndianCurrencyDecimal

/**
 * Any non-null missingFields blocks both save paths, as do overpaid, a false gatewayReady and an
 * in-progress checkout.
 */
@Composable
fun SheetActionsContent(
    settled: Boolean,
    hasPrinter: Boolean,
    isCheckingOut: Boolean,
    missingFields: String?,
    overpaid: Boolean,
    appliedPayments: SnapshotStateList<AppliedPaymentItem>,
    uiPrefs: SharedPreferences,
    onCompleteCheckout: (List<RawPaymentInput>, Double, String?) -> Unit,
    selectedMode: MutableState<String>,
    grandTotal: Double,
    refNumberText: MutableState<String>,
    intoAccount: MutableState<String>,
    cashReceived: Double,
    thisPayment: Double,
    canPayThis: Boolean,
    partAmountText: MutableState<String>,
    cashReceivedText: MutableState<String>,
    needsCustomer: Boolean,
    onOpenCustomerSelector: () -> Unit,
    compact: Boolean,
    splitMode: MutableState<Boolean>,
    gatewayReady: MutableState<Boolean>,
    liveRequests: MutableState<List<PaymentRequestDto>>,
    cancellingRequests: MutableState<Boolean>,
) {
    // A settled sale or a single (non-split) payment saves the sale
    // directly; split mode adds an intermediate "add payment" step.
    val finalSave = settled || !splitMode.value

    // Settled path: every applied payment is sent. The cash tendered is the sum of tenderAmount
    // over CASH items, so two cash parts tendered as 500 and 200 report 700.
    fun saveCheckout(after: String?) = if (settled) {
        // Only the last payment without a paymentRequestId is remembered; if every payment has
        // one, the stored mode is left unchanged.
        appliedPayments.lastOrNull { it.paymentRequestId == null }
            ?.let { rememberMode(uiPrefs, it.mode) }
        onCompleteCheckout(
            appliedPayments.map {
                RawPaymentInput(
                    it.mode, it.amount, reference(it.mode, it.referenceNumber),
                    it.paymentRequestId, it.ledgerId,
                )
            },
            appliedPayments.filter { it.mode == "CASH" }
                .sumOf { it.tenderAmount },
            after,
        )
    } else {
        // Single-payment path: one input for the whole grandTotal. A ledger account goes only with
        // UPI or CARD, and cash received counts only for CASH, else 0.0.
        rememberMode(uiPrefs, selectedMode.value)
        onCompleteCheckout(
            listOf(
                RawPaymentInput(
                    selectedMode.value, grandTotal,
                    reference(selectedMode.value, refNumberText.value),
                    ledgerId = if (selectedMode.value == "UPI" || selectedMode.value == "CARD")
                        intoAccount.value else null,
                ),
            ),
            if (selectedMode.value == "CASH") cashReceived else 0.0,
            after,
        )
    }

    // Pick the button's label, enabled state and action for the current stage.
    val buttonLabel: String
    val buttonEnabled: Boolean
    val onButton: () -> Unit
    if (settled) {
        buttonLabel = if (hasPrinter) "Save and print" else "Save"
        // Besides the shared checks, saving a settled sale waits until no payment request is live
        // and none is being cancelled.
        buttonEnabled = !isCheckingOut &&
                missingFields == null && gatewayReady.value && !overpaid &&
                liveRequests.value.isEmpty() && !cancellingRequests.value
        onButton = { saveCheckout(if (hasPrinter) "PRINT" else null) }
    } else if (splitMode.value) {
        // modeText passes unrecognised modes through unchanged, so a UPI part reads "by UPI".
        buttonLabel = "Add ${formatIndianCurrencyDecimal(thisPayment)} " +
                if (selectedMode.value == "KHATA_CREDIT") "on credit"
                else "by ${modeText(selectedMode.value)}"
        // Adding a part does not save the sale, so isCheckingOut and the gateway checks do not
        // gate it here.
        buttonEnabled = canPayThis
        onButton = {
            addThisPayment(
                appliedPayments, thisPayment, cashReceived, selectedMode,
                refNumberText, intoAccount, partAmountText, cashReceivedText,
            )
        }
    } else {
        buttonLabel = when {
            // Credit needs a customer first; the button then opens the
            // customer selector instead of saving.
            needsCustomer -> "Add a customer for credit"
            !hasPrinter -> "Save"
            else -> "Save and print"
        }
        // needsCustomer enables the button even when canPayThis is false, so the selector can
        // still be opened, but only if the remaining checks pass.
        buttonEnabled = (canPayThis || needsCustomer) &&
                missingFields == null && gatewayReady.value && !overpaid && !isCheckingOut
        onButton = if (needsCustomer) {
            // The callback is passed as is, with no save afterwards; the label changes once the
            // caller clears needsCustomer.
            onOpenCustomerSelector
        } else {
            { saveCheckout(if (hasPrinter) "PRINT" else null) }
        }
    }

    Column(
        // On compact screens the actions span the full width.
        modifier = if (compact) Modifier.fillMaxWidth() else Modifier,
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Button(
            onClick = onButton,
            modifier = Modifier
                .height(if (compact) 48.dp else 52.dp)
                .then(if (compact) Modifier.fillMaxWidth() else Modifier),
            enabled = buttonEnabled,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = GaldavioColors.primaryBlue,
            ),
        ) {
            CheckoutButtonLabel(isCheckingOut, buttonLabel)
        }
        // Secondary action: save the sale and share it via WhatsApp.
        if (finalSave && !needsCustomer) OutlinedButton(
            onClick = { saveCheckout("WHATSAPP") },
            modifier = Modifier
                .height(if (compact) 42.dp else 48.dp)
                .then(if (compact) Modifier.fillMaxWidth() else Modifier),
            enabled = buttonEnabled,
            shape = RoundedCornerShape(12.dp),
        ) {
            // This button shares buttonEnabled, so the same checks block it. It is hidden during
            // the add-payment step of split mode and while credit lacks a customer.
            Text("⤯ Print + WhatsApp")
        }
    }
}

/** A spinner while the sale is being saved, else the stage's label. */
@Composable
private fun CheckoutButtonLabel(isCheckingOut: Boolean, label: String) {
    if (isCheckingOut) CircularProgressIndicator(Modifier.size(22.dp), color = Color.White) else Text(label)
}

/** The last mode paid by, offered first on the next bill. */
internal fun rememberMode(uiPrefs: SharedPreferences, mode: String) {
    // apply() commits asynchronously, so a read straight after may still see the old value.
    uiPrefs.edit().putString("last_payment_mode", mode).apply()
}

/** Cash and credit carry no reference number. */
private fun reference(mode: String, ref: String): String =
    if (mode == "CASH" || mode == "KHATA_CREDIT") "" else ref.trim()

/**
 * Lower-case words for the button label; only the three listed modes are translated.
 */
internal fun modeText(mode: String): String = when (mode) {
    "CASH" -> "cash"
    "CARD" -> "card"
    "KHATA_CREDIT" -> "credit"
    else -> mode
}

/** Split payment: books [thisPayment] in the selected mode and clears the entry fields for the next part. */
private fun addThisPayment(
    appliedPayments: SnapshotStateList<AppliedPaymentItem>,
    thisPayment: Double,
    cashReceived: Double,
    selectedMode: MutableState<String>,
    refNumberText: MutableState<String>,
    intoAccount: MutableState<String>,
    partAmountText: MutableState<String>,
    cashReceivedText: MutableState<String>,
) {
    // The mode is read once, so the stored tender and ledger choices match the booked mode.
    val mode = selectedMode.value
    // Tender is recorded only for CASH parts; a blank account becomes null so non-ledger parts
    // carry no empty id.
    appliedPayments.add(
        AppliedPaymentItem(
            mode, thisPayment,
            tenderAmount = if (mode == "CASH") cashReceived else 0.0,
            referenceNumber = refNumberText.value,
            ledgerId = if (mode == "UPI" || mode == "CARD") intoAccount.value.ifBlank { null } else null,
        ),
    )
    // Only the per-part fields are cleared. selectedMode and intoAccount stay, so the next part
    // defaults to the same mode and account.
    refNumberText.value = ""
    partAmountText.value = ""
    cashReceivedText.value = ""
}
