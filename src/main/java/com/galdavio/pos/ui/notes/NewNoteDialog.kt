/*
 * Builds a Compose dialog that records a return or a value reduction against one earlier bill: a
 * credit note when sales is true, a debit note otherwise. Picking a party changes party, which
 * reruns the loading effect; that effect fetches the party's sales bills or received purchase
 * bills and maps both into the same Bill and BillLine shapes. Choosing a bill or a kind clears the
 * per-line boxes in amounts, which the user then fills by hand or through the pro-rata spread.
 * Save turns the positive boxes into a sales-return or purchase-return request, reports success
 * through onSaved and shows any failure in the error line.
 */
package com.galdavio.pos.ui.notes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.R
import com.galdavio.pos.data.local.entities.PartyCacheEntity
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.PurchaseInvoiceItemResponse
import com.galdavio.pos.data.remote.PurchaseInvoiceResponse
import com.galdavio.pos.data.remote.PurchaseReturnLine
import com.galdavio.pos.data.remote.PurchaseReturnRequest
import com.galdavio.pos.data.remote.SalesReturnItemRequest
import com.galdavio.pos.data.remote.SalesReturnRequest
import com.galdavio.pos.data.remote.SalesReturnValueItem
import com.galdavio.pos.data.remote.problem
import com.galdavio.pos.ui.accounts.AccountDates
import com.galdavio.pos.ui.components.DateField
import com.galdavio.pos.ui.components.ErrorLine
import com.galdavio.pos.ui.components.GaldavioDialog
import com.galdavio.pos.ui.components.GaldavioDialogActions
import com.galdavio.pos.ui.components.LoadingRows
import com.galdavio.pos.ui.components.NumberField
import com.galdavio.pos.ui.components.PartyPicker
import com.galdavio.pos.ui.components.SelectField
import com.galdavio.pos.ui.components.SelectOption
import com.galdavio.pos.ui.components.TextLine
import com.galdavio.pos.ui.components.formatQuantity
import com.galdavio.pos.ui.components.inr
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import java.time.LocalDate
import java.util.Locale
import java.util.UUID
import kotlin.math.roundToLong
import kotlinx.coroutines.launch

/**
 * Always uses a dot as the decimal separator with two decimals, whatever the device locale, so
 * 3.336 becomes "3.34"; both the spread and the clamp write their values through it.
 */
private fun money(v: Double): String = String.format(Locale.US, "%.2f", v)

/**
 * Lets a Double be formatted as a quantity with receiver syntax by passing itself to the shared
 * formatQuantity function.
 */
private fun Double.formatQuantity(): String = formatQuantity(this)

/**
 * One dialog for credit and debit notes alike: pick the party, pick the bill,
 * say what came back or what was taken off, choose how it settles, save.
 */
@Composable
fun NewNoteDialog(
    sales: Boolean,
    onDismiss: () -> Unit,
    onSaved: () -> Unit
) {
    // Needed only to read the network error string when a save fails.
    val context = LocalContext.current
    // Runs the save call; the scope is tied to this dialog's place in composition.
    val scope = rememberCoroutineScope()
    // Taken once, so every recomposition uses the same service instance.
    val api = remember { ApiClient.service }
    // ISO yyyy-MM-dd text fixed when the dialog first composes; both the date limit and the rule
    // that drops today's date from the request compare against this value.
    val today = remember { LocalDate.now().toString() }

    // Changing this is what triggers the bill load below, through its id.
    var party by remember { mutableStateOf<PartyCacheEntity?>(null) }
    var pickingParty by remember { mutableStateOf(false) }
    // Null means loading; an empty list means either no bills or a failed load, and the error
    // field tells those two apart.
    var bills by remember { mutableStateOf<List<Bill>?>(null) }
    var billId by remember { mutableStateOf<String?>(null) }
    // Goods coming back, or a value lowered.
    var kind by remember { mutableStateOf("GOODS") }

    // One box per line. A box holds either quantity to return or a value to
    // reverse, depending on `kind`.
    val amounts = remember { mutableStateMapOf<String, String>() }
    // Raw text of the total to spread over lines in value mode; cleared whenever the bill or the
    // kind changes.
    var spread by remember { mutableStateOf("") }
    // How the note settles: cash, Khata or bank.
    var settle by remember { mutableStateOf(if (sales) "CASH" else "KHATA") }
    // Starts at today; only dates accepted by the date field's check replace it.
    var day by remember { mutableStateOf(today) }
    var reason by remember { mutableStateOf("") }
    // Guards canSave so a second tap cannot start another request while one is running.
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Sent as clientUuid on sales returns; it stays the same across failed attempts and is redrawn
    // only after a successful save.
    var noteKey by remember { mutableStateOf(UUID.randomUUID().toString()) }

    // Recomputed on every composition; null until bills have loaded and a bill with a matching id
    // has been chosen.
    val bill = bills?.find { it.id == billId }

    // ── Bills of the chosen party ───────────────────────────────────────────

    LaunchedEffect(party?.id) {
        // A null party leaves state untouched; otherwise every earlier bill, choice and box is
        // wiped before the fetch, so nothing from the previous party survives.
        val p = party ?: return@LaunchedEffect
        bills = null
        billId = null
        amounts.clear()
        error = null
        try {
            if (sales) {
                // Sales bills come from the invoice list filtered by party, with pageSize set to
                // 100.
                val res = api.getInvoices(partyId = p.id, pageSize = 100)
                if (res.isSuccessful) {
                    // Drops cancelled invoices and any document whose type mentions CREDIT or
                    // DEBIT, so notes never appear as bills; onAccount is set when part of the
                    // bill went on credit, and a missing returned quantity counts as zero.
                    bills = (res.body()?.results ?: emptyList())
                        .filter { it.status != "CANCELLED" && "CREDIT" !in it.docType && "DEBIT" !in it.docType }
                        .map { inv ->
                            Bill(
                                id = inv.id, number = inv.invoiceNumber,
                                date = inv.invoiceDate.take(10),
                                total = inv.grandTotal,
                                onAccount = inv.creditAmount > 0.0,
                                lines = inv.items.map { l ->
                                    BillLine(l.id, l.productName, l.quantity, l.returnedQuantity ?: 0.0, l.taxableValue)
                                },
                            )
                        }
                } else { error = res.problem(); bills = emptyList() }
            } else {
                // Only bills with status RECEIVED are offered for debit notes, and onAccount is
                // always false for them.
                val res = api.getPurchaseInvoices(status = "RECEIVED", vendorId = p.id)
                if (res.isSuccessful) {
                    bills = (res.body()?.results ?: emptyList()).map { inv: PurchaseInvoiceResponse ->
                        Bill(
                            id = inv.id,
                            // A supplier bill is known by their number; fall
                            // back to a plain "Bill" when there isn't one.
                            number = inv.vendorInvoiceNumber.ifBlank { "Bill" },
                            date = inv.invoiceDate.take(10),
                            total = inv.grandTotal, onAccount = false,
                            lines = inv.items.map { l: PurchaseInvoiceItemResponse ->
                                BillLine(l.id, l.productName, l.quantity, l.returnedQuantity, l.taxableValue)
                            },
                        )
                    }
                } else { error = res.problem(); bills = emptyList() }
            }
        } catch (_: Exception) {
            // Any thrown exception ends the load with an empty list and this message, so the UI
            // leaves the loading state.
            error = "Can't reach the server."; bills = emptyList()
        }
    }

    // Sales notes accept customers and wholesalers, purchase notes only vendors; choosing one sets
    // party, which starts the load above.
    if (pickingParty) {
        PartyPicker(
            if (sales) "Choose customer" else "Choose supplier",
            if (sales) setOf("CUSTOMER", "WHOLESALER") else setOf("VENDOR"),
            { party = it; pickingParty = false },
            { pickingParty = false }
        )
    }

    // Only lines whose box holds a positive number go into the note.
    val returning = bill?.lines?.mapNotNull { l ->
        val v = amounts[l.id]?.toDoubleOrNull() ?: 0.0
        // v can be positive only when the entry exists, so the raw text is sent exactly as the
        // user typed it; blank, zero and non-numeric boxes are dropped.
        if (v > 0.0) l.id to amounts[l.id]!! else null
    } ?: emptyList()
    // All four must hold: a bill, at least one positive line, a non-blank reason, and no save in
    // flight.
    val canSave = bill != null && returning.isNotEmpty() && reason.isNotBlank() && !saving

    // Scrollable because a bill with many lines can outgrow the screen.
    GaldavioDialog(
        title = if (sales) "New credit note" else "New debit note",
        onDismiss = onDismiss,
        subtitle = if (sales) "Goods a customer sent back, or a price you lowered"
                   else "Goods you sent back, or a price the supplier lowered",
        width = 640.dp,
        scrollable = true
    ) {
        // 1. Party.
        OutlinedButton(
            onClick = { pickingParty = true },
            modifier = Modifier.fillMaxWidth()
        ) {
            // Shows the chosen party's name once picked, otherwise the prompt.
            Text(party?.name ?: if (sales) "Choose customer" else "Choose supplier")
        }

        // 2. Bill. A party with no bills gets a message instead of an empty
        // dropdown.
        if (party != null) {
            // Copied into a local so the smart casts in the branches below hold.
            val list = bills
            when {
                // Loading rows appear only while nothing has arrived and no error is set.
                list == null && error == null -> LoadingRows(2)
                list != null && list.isEmpty() && error == null -> {
                    Text(
                        if (sales) "This customer has no bills to write a note against."
                        else "This supplier has no received bills.",
                        color = GaldavioColors.textSecondary,
                        fontSize = 13.sp
                    )
                }
                // Also reached after a failed load, which leaves an empty list with an error set,
                // so the select shows no options above the error line.
                list != null -> {
                    SelectField(
                        label = "Which bill?",
                        options = list.map { b ->
                            SelectOption(
                                b.id,
                                "${b.number} · ${AccountDates.short(b.date)} · ${inr(b.total)}"
                            )
                        },
                        value = billId,
                        onValueChange = { id ->
                            billId = id
                            amounts.clear()
                            spread = ""
                            // A sales bill left on Khata defaults to settling
                            // on Khata; any other defaults to cash.
                            if (sales) {
                                // Looks the bill up by the new id because the outer bill value
                                // still reflects the previous choice inside this callback.
                                val b = list.firstOrNull { it.id == id }
                                settle = if (b != null && b.onAccount) "KHATA_CREDIT" else "CASH"
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = "Choose a bill"
                    )
                }
            }
        }

        // 3. What came back — and how much — then the refund.
        if (bill != null) {
            // Goods coming back, or a value lowered without goods moving.
            SelectField(
                label = "What happened?",
                options = listOf(
                    SelectOption("GOODS", "Goods came back"),
                    SelectOption("VALUE", "Price or value lowered")
                ),
                value = kind,
                onValueChange = { kind = it; amounts.clear(); spread = "" },
                modifier = Modifier.fillMaxWidth()
            )

            // For a value cut, a total can be spread over the lines pro rata.
            if (kind == "VALUE") {
                // Amounts here are before tax; the limit per line is its taxable value.
                Text("Enter the amount taken off each line, before tax.",
                    color = GaldavioColors.textSecondary, fontSize = 12.sp)
                // Sum of the bill's before-tax line values; zero disables the spread button, which
                // also avoids dividing by zero.
                val full = bill.lines.sumOf { it.taxable }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    // Blank or non-numeric text counts as zero and keeps the button disabled.
                    val total = (spread.toDoubleOrNull() ?: 0.0)
                    NumberField(spread, { spread = it },
                        "Total amount off", Modifier.weight(1f))
                    // Lines of 100 and 50 with 60 entered give 40.00 and 20.00; three lines of 10
                    // with 10 entered give 3.33, 3.33 and the remaining 3.34; an entry above the
                    // total, say 200 against 150, is capped first and gives 100 and 50.
                    OutlinedButton(
                        onClick = {
                            // Take it off each line pro-rata, remainder to the
                            // last so the pieces sum to the whole to the paisa.
                            var used = 0.0
                            val cap = minOf(total, full)
                            bill.lines.forEachIndexed { i, l ->
                                val share = if (i == bill.lines.lastIndex) cap - used
                                    else (l.taxable * cap / full * 100).roundToLong() / 100.0
                                // Adds the rounded share, so the last line receives exactly the
                                // remainder.
                                used += share
                                // Each line's share is stored as two-decimal text and capped at
                                // that line's value; a zero share leaves the box empty, which
                                // keeps it out of the note.
                                amounts[l.id] = if (share > 0) money(share.coerceAtMost(l.taxable)) else ""
                            }
                        },
                        enabled = total > 0 && full > 0
                    ) { Text("Spread ${inr(total)}") }
                }
            } else {
                Text("Enter how many came back, up to what is left.",
                    color = GaldavioColors.textSecondary, fontSize = 12.sp)
            }

            // One row per bill line; the limit switches with kind, so the same box means quantity
            // or amount.
            bill.lines.forEach { l ->
                val goods = kind == "GOODS"
                // Goods are capped at what is left, a value cut at the line's
                // value before tax.
                val max = if (goods) l.left else l.taxable
                // Name and limit on the left, the editable box on the right.
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(l.name, color = GaldavioColors.textPrimary,
                            fontSize = 14.sp, fontWeight = FontWeight.Medium)
                        // What was sold and what can still come back, or the
                        // line's value before tax.
                        Text(
                            if (goods)
                                if (l.left > 0) "Sold ${l.sold.formatQuantity()} · up to ${l.left.formatQuantity()} can come back"
                                else "Already returned in full"
                            else "Before tax ${inr(l.taxable)}",
                            color = GaldavioColors.textSecondary, fontSize = 12.sp
                        )
                    }
                    // With 3 left, typing 5 stores "3"; text that does not parse counts as zero
                    // here, so it is kept as typed and later ignored by returning.
                    NumberField(
                        value = amounts[l.id] ?: "",
                        onValueChange = { v ->
                            // Anything above the limit is clamped to the limit.
                            val n = v.toDoubleOrNull() ?: 0.0
                            amounts[l.id] = if (n > max) {
                                // The clamped value is written in the form the mode expects: a
                                // quantity format for goods, two-decimal money for value cuts.
                                if (goods) max.formatQuantity() else money(max)
                            } else v
                        },
                        label = if (goods) "Qty" else "Amount off",
                        modifier = Modifier.width(120.dp)
                    )
                }
            }

            // Sales notes refund the customer; purchase notes say how the supplier settles.
            val refundLabel = if (sales) "Refund"
                              else "Settled by"
            // Sales offers two modes and purchases three; the sales default follows the chosen
            // bill, as set in the bill select.
            SelectField(
                label = refundLabel,
                options = if (sales) listOf(
                    SelectOption("KHATA_CREDIT", "To their account"),
                    SelectOption("CASH", "In cash")
                ) else listOf(
                    SelectOption("KHATA", "Reduce what we owe"),
                    SelectOption("CASH", "Cash refund"),
                    SelectOption("BANK", "Bank refund")
                ),
                value = settle,
                onValueChange = { settle = it },
                modifier = Modifier.fillMaxWidth()
            )

            // The check compares dates as text, which orders them correctly only when both are in
            // the same yyyy-MM-dd form; with a bill dated 2024-03-05 and today 2024-03-20, a pick
            // of 2024-03-01 or 2024-03-21 is ignored and day keeps its old value.
            DateField(
                if (sales) "Credit note date" else "Debit note date",
                day, {
                    // A note can be dated back, but not after today nor
                    // before the bill.
                    if (it <= today && it >= bill.date) day = it
                },
                Modifier.fillMaxWidth()
            )

            // Blank text keeps Save disabled through canSave.
            TextLine(reason, { reason = it },
                "Reason (required)")
        }

        // Shows either a load failure or a save failure, whichever was set last.
        ErrorLine(error)

        // Save does nothing without a bill, starts by clearing the error, and is enabled only
        // while canSave holds.
        GaldavioDialogActions(
            onCancel = onDismiss,
            confirmText = if (saving) "Saving…" else "Save",
            onConfirm = {
                val b = bill ?: return@GaldavioDialogActions
                saving = true; error = null
                // Today's date is left out of the request.
                val date = if (day == today) null else day
                scope.launch {
                    // Entries are sent in the form the request type expects.
                    try {
                        // Entries are keyed by the bill's line ids. Goods send the quantity per
                        // line, a value cut the amount taken off each line.
                        val goods = kind == "GOODS"
                        // Sales send goods as parsed quantities in items and value cuts as raw
                        // text in valueItems, leaving the other list null; purchases always send
                        // one list, filling either quantity or amount on each line.
                        val res = if (sales)
                            api.returnSale(b.id, SalesReturnRequest(
                                refundMode = settle, reason = reason, date = date, kind = kind,
                                items = if (goods) returning.map { (id, q) -> SalesReturnItemRequest(id, q.toDoubleOrNull() ?: 0.0) } else null,
                                valueItems = if (goods) null else returning.map { (id, v) -> SalesReturnValueItem(id, v) },
                                clientUuid = noteKey))
                        else
                            api.returnPurchaseGoods(b.id, PurchaseReturnRequest(
                                items = returning.map { (id, v) -> if (goods) PurchaseReturnLine(id, quantity = v) else PurchaseReturnLine(id, amount = v) },
                                reason = reason, settlement = settle, date = date, kind = kind))
                        // A new key is drawn before onSaved, so a later note from the same dialog
                        // is not sent with the key of this one.
                        if (res.isSuccessful) {
                            noteKey = UUID.randomUUID().toString()
                            onSaved()
                        }
                        else error = res.problem()
                    } catch (_: Exception) {
                        // Any thrown exception, including parse or network failures, shows the
                        // localized network message.
                        error = context.getString(R.string.acct_err_network)
                    }
                    // Runs after both outcomes, so the button comes back after a failure and Save
                    // can be tried again with the same key.
                    saving = false
                }
            },
            confirmEnabled = canSave,
        )
    }
}
