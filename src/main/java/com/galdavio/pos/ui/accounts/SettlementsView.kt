/*
 * Shows a full-screen dialog that loads the amounts waiting in the UPI and card pots together with
 * the money accounts, and lets the user record how much of each pot reached a bank.
 * SettlementsView fetches both lists inside an effect keyed on a reload counter, so bumping the
 * counter refetches everything. Each SettlementCard keeps its own form state and posts one
 * settlement. On success it calls onDone, which sets a toast message and bumps the counter, so the
 * outer view reloads and the cards receive new waiting amounts.
 */
package com.galdavio.pos.ui.accounts

import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.LedgerDto
import com.galdavio.pos.data.remote.SettlementWaitingDto
import com.galdavio.pos.data.remote.SettlementsDto
import com.galdavio.pos.data.remote.problem
import com.galdavio.pos.ui.components.AccountField
import com.galdavio.pos.ui.components.DateField
import com.galdavio.pos.ui.components.ErrorLine
import com.galdavio.pos.ui.components.NumberField
import com.galdavio.pos.ui.components.Panel
import com.galdavio.pos.ui.components.TextLine
import com.galdavio.pos.ui.components.ToastOn
import com.galdavio.pos.ui.components.inr
import com.galdavio.pos.ui.components.isWideScreen
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import java.io.IOException
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
fun SettlementsView(onDismiss: () -> Unit) {
    // Stays null until the first successful load; a later failed load leaves the previous value in
    // place.
    var waiting by remember { mutableStateOf<SettlementsDto?>(null) }
    var banks by remember { mutableStateOf<List<LedgerDto>>(emptyList()) }
    // Ids of clearing accounts, handed to each card's AccountField as its exclude set.
    var clearing by remember { mutableStateOf<Set<String>>(emptySet()) }
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(true) }
    // Any increment restarts the LaunchedEffect below, which cancels a load still in flight.
    var reload by remember { mutableIntStateOf(0) }
    var message by remember { mutableStateOf<String?>(null) }
    ToastOn(message) { message = null }

    LaunchedEffect(reload) {
        loading = true
        error = null
        try {
            val api = ApiClient.service
            // The two calls run one after the other, so if the first throws, the accounts are not
            // fetched on this pass.
            val w = api.getSettlements()
            val b = api.getMoneyAccounts()
            // On failure only error is set, so cards from an earlier load stay on screen under the
            // error line.
            if (w.isSuccessful && w.body() != null) waiting = w.body() else error = w.problem()
            // Clearing accounts hold money in transit and are kept out of the bank choices.
            if (b.isSuccessful) clearing = b.body().orEmpty()
                .filter { it.defaultRole?.endsWith("_CLEARING") == true }
                .map { it.id }
                .toSet()
            // Bank choices drop accounts whose group or root group is Cash-in-Hand, and also
            // clearing accounts; a failed accounts call leaves both lists as they were.
            if (b.isSuccessful) banks = b.body().orEmpty()
                .filter { it.rootGroup != "Cash-in-Hand" && it.group != "Cash-in-Hand"
                    && it.defaultRole?.endsWith("_CLEARING") != true }
        } catch (e: CancellationException) {
            // Rethrown so that a reload or closing the dialog stops the effect; the catch-all
            // below would otherwise report cancellation as an error.
            throw e
        } catch (e: IOException) {
            error = "Can't reach the server. Check the connection and try again."
        } catch (e: Exception) {
            Log.e("Settlements", "load failed", e)
            error = "Something went wrong. Try again."
        }
        // Reached after success or any handled failure, not after cancellation.
        loading = false
    }

    // Decides both the outer padding and whether the cards sit in a row or a column.
    val wide = isWideScreen()
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        Surface(Modifier.fillMaxSize(), color = GaldavioColors.background) {
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(if (wide) 24.dp else 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("Settlements", Modifier.weight(1f), color = GaldavioColors.textPrimary,
                        fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                    TextButton(onClick = onDismiss) { Text("Close") }
                }
                ErrorLine(error)
                if (error != null) {
                    TextButton(onClick = { reload++ }) { Text("Try again") }
                }
                val data = waiting
                // The loading text appears only before the first data arrives; during reloads the
                // old cards stay visible.
                if (loading && data == null) {
                    Text("Loading…", color = GaldavioColors.textSecondary, fontSize = 14.sp)
                } else if (data != null) {
                    // Shared by both cards: it sets the toast text and triggers a full reload.
                    val onDone: (String?) -> Unit = { msg ->
                        message = msg
                        reload++
                    }
                    // One card per waiting pot; on a wide screen the two sit side by side.
                    if (wide) Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                        // A pot the server leaves null gets no card, and the other card then takes
                        // the whole row width.
                        data.upi?.let { Box(Modifier.weight(1f)) { SettlementCard("UPI", "UPI payments", it, banks, clearing, onDone) } }
                        data.card?.let { Box(Modifier.weight(1f)) { SettlementCard("CARD", "Card payments", it, banks, clearing, onDone) } }
                    } else {
                        data.upi?.let { SettlementCard("UPI", "UPI payments", it, banks, clearing, onDone) }
                        data.card?.let { SettlementCard("CARD", "Card payments", it, banks, clearing, onDone) }
                    }
                }
            }
        }
    }
}

@Composable
private fun SettlementCard(
    kind: String,
    label: String,
    w: SettlementWaitingDto,
    banks: List<LedgerDto>,
    clearing: Set<String>,
    onDone: (String?) -> Unit,
) {
    // A null or non-numeric waiting string counts as 0.0.
    val owing = w.waiting?.toDoubleOrNull() ?: 0.0
    val scope = rememberCoroutineScope()
    var date by remember { mutableStateOf(AccountDates.today()) }
    // Keyed on w.waiting, so when a reload brings a new amount, received, fee and feeEdited reset.
    // Received is prefilled with the full waiting amount only when it is above zero. Date, bank
    // and reference keep their values.
    var received by remember(w.waiting) { mutableStateOf(if (owing > 0.0) w.waiting.orEmpty() else "") }
    var fee by remember(w.waiting) { mutableStateOf("0") }
    var feeEdited by remember(w.waiting) { mutableStateOf(false) }
    var bankId by remember { mutableStateOf<String?>(null) }
    var reference by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Sent as client_uuid. It keeps the same value across failed attempts and is only replaced
    // after a success, so retries of one settlement carry one id.
    var key by remember { mutableStateOf(UUID.randomUUID().toString()) }
    // Uses the user's choice first, then the first account with role BANK, then the first account.
    // It is null when the list is empty.
    val bank = bankId ?: (banks.firstOrNull { it.defaultRole == "BANK" } ?: banks.firstOrNull())?.id
    Panel {
        Text(label, color = GaldavioColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Text("Waiting to reach the bank: ${inr(owing)}",
            color = GaldavioColors.textSecondary, fontSize = 14.sp)
        Column(
            Modifier.padding(top = 8.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Clearing the date falls back to today rather than leaving it blank.
            DateField("Date", date, { date = it.ifBlank { AccountDates.today() } }, Modifier.fillMaxWidth())
            NumberField(
                received, {
                    received = it
                    // While the fee has not been typed by hand, it follows the shortfall. For
                    // example, owing 1000 and received 985.50 give a fee of 14.50, while received
                    // 1200 gives 0. Locale.US keeps the decimal point regardless of device locale.
                    if (!feeEdited) {
                        val r = it.toDoubleOrNull() ?: 0.0
                        val f = (owing - r).coerceAtLeast(0.0)
                        fee = if (f == 0.0) "0" else "%.2f".format(Locale.US, f)
                    }
                },
                "Amount the bank received", Modifier.fillMaxWidth(),
            )
            // Typing a fee stops the automatic fill until the waiting amount changes.
            NumberField(fee, { fee = it; feeEdited = true }, "Fee kept back", Modifier.fillMaxWidth())
            AccountField("Bank account", "BANK", bank, { bankId = it }, Modifier.fillMaxWidth(),
                placeholder = "Choose bank account", exclude = clearing)
            // Reference is cut to 60 characters as it is typed.
            TextLine(reference, { reference = it.take(60) }, "Reference (UTR or settlement id)")
            ErrorLine(error)
            Button(
                onClick = {
                    val rec = received.toDoubleOrNull() ?: 0.0
                    if (rec <= 0.0) {
                        // This is the only client check: a non-numeric amount parses as 0 and is
                        // rejected. A null bank is not checked and is sent as is.
                        error = "Enter the amount the bank received."
                        return@Button
                    }
                    busy = true
                    error = null
                    scope.launch {
                        try {
                            // Fields go out as the raw strings from the form, not the parsed rec
                            // value.
                            val res = ApiClient.service.recordSettlement(
                                mapOf(
                                    "kind" to kind,
                                    "bank_account_id" to bank,
                                    "date" to date,
                                    "received" to received,
                                    "fee" to fee,
                                    "reference" to reference,
                                    "client_uuid" to key,
                                ),
                            )
                            if (res.isSuccessful) {
                                // A fresh key after success makes the next settlement from this
                                // card distinct from the one just recorded.
                                key = UUID.randomUUID().toString()
                                // This reloads the whole view, and the new waiting value resets
                                // this card's amount fields.
                                onDone("Settlement recorded.")
                            } else {
                                // Non-success responses show the server's problem text on this
                                // card only.
                                error = res.problem()
                            }
                        } catch (e: CancellationException) {
                            // Rethrown so that leaving composition cancels the request instead of
                            // showing an error.
                            throw e
                        } catch (e: IOException) {
                            error = "Can't reach the server. Check the connection and try again."
                        } catch (e: Exception) {
                            Log.e("Settlements", "settle failed", e)
                            error = "Something went wrong. Try again."
                        }
                        // Reached after success or any handled failure, re-enabling the button.
                        busy = false
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
            ) {
                // The button is disabled while busy, so a second tap cannot launch a parallel
                // request.
                Text(if (busy) "Saving…" else "Mark settled")
            }
        }
    }
}
