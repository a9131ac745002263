/*
 * The Recurring tab: rent, EMIs and provisions that post by themselves. Lists RecurringViewModel's
 * entries with post now, pause or resume and remove, and a form that adds or changes one.
 */
package com.galdavio.pos.ui.accounts

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galdavio.pos.data.remote.LedgerDto
import com.galdavio.pos.data.remote.RecurringDto
import com.galdavio.pos.ui.components.DateField
import com.galdavio.pos.ui.components.ErrorLine
import com.galdavio.pos.ui.components.GaldavioDialog
import com.galdavio.pos.ui.components.GaldavioDialogActions
import com.galdavio.pos.ui.components.NumberField
import com.galdavio.pos.ui.components.SelectField
import com.galdavio.pos.ui.components.TextLine
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors

/**
 * Pairs of stored value and label. They drive the frequency chips and the wording of each list
 * row; an unknown frequency is shown raw.
 */
private val FREQUENCIES = listOf("MONTHLY" to "Every month", "QUARTERLY" to "Every quarter", "YEARLY" to "Every year")

@Composable
internal fun RecurringView(ledgers: List<LedgerDto>, vm: RecurringViewModel = viewModel()) {
    // load() runs each time the tab enters composition.
    LaunchedEffect(Unit) { vm.load() }
    // The entry being changed, or adding a new one; neither: no form.
    var editing by remember { mutableStateOf<RecurringDto?>(null) }
    // The form shows while either adding or editing is set. Both are reset when it closes.
    var adding by remember { mutableStateOf(false) }
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Entries that post by themselves on their day.", Modifier.weight(1f), color = GaldavioColors.textSecondary, fontSize = 13.sp)
                TextButton(onClick = { adding = true }, enabled = !vm.busy) { Text("Add") }
            }
        }
        // Each banner's dismiss clears its message on the view model itself.
        vm.message?.let { item { Banner(it, GaldavioColors.successGreen) { vm.message = null } } }
        vm.error?.let { item { Banner(it, GaldavioColors.dangerRed) { vm.error = null } } }
        val entries = vm.entries
        // A null list means loading and an empty one gets a hint. orEmpty lets the items call add
        // no rows in either case.
        if (entries == null) item { Hint("Loading…") }
        else if (entries.isEmpty()) item { Hint("No recurring entries yet.") }
        items(entries.orEmpty(), key = { it.id }) { e ->
            Column(Modifier.fillMaxWidth().clickable { editing = e }) {
                Row {
                    Text(e.name, Modifier.weight(1f), color = GaldavioColors.textPrimary, fontSize = 14.sp)
                    Text(money(e.amount), fontSize = 14.sp)
                }
                // The else branch takes the rest of the line, so " (due)" is appended only for
                // active entries. A monthly entry on day 5 that is active and overdue reads "Every
                // month on day 5 · next … (due)", and a paused one ends in "· paused". Amber is
                // used only when the entry is both overdue and active.
                Text(
                    "${FREQUENCIES.firstOrNull { it.first == e.frequency }?.second ?: e.frequency} on day ${e.day} · " +
                        if (!e.isActive) "paused" else "next ${AccountDates.pretty(e.nextDate)}" + if (e.overdue) " (due)" else "",
                    color = if (e.overdue && e.isActive) GaldavioColors.warningAmber else GaldavioColors.textTertiary, fontSize = 12.sp,
                )
                Row {
                    // Post now appears only for active entries. Pause and Resume both call
                    // vm.pause(e), and isActive picks the label.
                    if (e.isActive) TextButton(onClick = { vm.postNow(e) }, enabled = !vm.busy) { Text("Post now") }
                    TextButton(onClick = { vm.pause(e) }, enabled = !vm.busy) { Text(if (e.isActive) "Pause" else "Resume") }
                    TextButton(onClick = { vm.remove(e) }, enabled = !vm.busy) { Text("Remove", color = GaldavioColors.dangerRed) }
                }
            }
        }
    }
    // editing is null when adding, so the form treats that as a new entry. onClose resets both
    // flags, which removes the form.
    if (adding || editing != null) RecurringForm(editing, ledgers, vm) { adding = false; editing = null }
}

/** Name, type, how often and from when, and the debit and credit ledgers with the amount. */
@Composable
private fun RecurringForm(entry: RecurringDto?, ledgers: List<LedgerDto>, vm: RecurringViewModel, onClose: () -> Unit) {
    var name by remember { mutableStateOf(entry?.name.orEmpty()) }
    var type by remember { mutableStateOf(entry?.voucherType ?: "JOURNAL") }
    var frequency by remember { mutableStateOf(entry?.frequency ?: "MONTHLY") }
    var day by remember { mutableStateOf(entry?.day?.toString() ?: "1") }
    var next by remember { mutableStateOf(entry?.nextDate ?: AccountDates.monthStart(-1)) }
    var narration by remember { mutableStateOf(entry?.narration.orEmpty()) }
    // The debit ledger comes from the first line with a debit above zero, and the credit ledger
    // from the first with a credit above zero. Save below writes back just these two lines.
    var debitLedger by remember { mutableStateOf(entry?.lines?.firstOrNull { it.debit > 0 }?.ledgerId) }
    var creditLedger by remember { mutableStateOf(entry?.lines?.firstOrNull { it.credit > 0 }?.ledgerId) }
    // The field is blank when the amount is missing or zero; otherwise Double.toString is used,
    // for example 2500.0 gives "2500.0".
    var amount by remember { mutableStateOf(entry?.amount?.takeIf { it > 0 }?.toString().orEmpty()) }
    val options = ledgerOptions(ledgers)
    GaldavioDialog(title = if (entry == null) "New recurring entry" else entry.name, onDismiss = onClose, scrollable = true) {
        TextLine(name, { name = it }, "Name (for example: Shop rent)", Modifier.fillMaxWidth())
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            VOUCHER_TYPES.forEach { (v, l) -> FilterChip(selected = type == v, onClick = { type = v }, label = { Text(l) }) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            FREQUENCIES.forEach { (v, l) -> FilterChip(selected = frequency == v, onClick = { frequency = v }, label = { Text(l) }) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Input is cut to two characters with no decimals. The range is not checked here, so
            // "45" is accepted, and at save a non-number becomes day 1.
            NumberField(day, { day = it.take(2) }, "Day of the month", Modifier.weight(1f), decimal = false)
            DateField("First posting", next, { next = it }, Modifier.weight(1f))
        }
        SelectField("Debit (for example: Rent)", options, debitLedger, { debitLedger = it }, Modifier.fillMaxWidth())
        SelectField("Credit (for example: Bank)", options, creditLedger, { creditLedger = it }, Modifier.fillMaxWidth())
        NumberField(amount, { amount = it }, "Amount", Modifier.fillMaxWidth())
        TextLine(narration, { narration = it }, "Narration", Modifier.fillMaxWidth())
        ErrorLine(vm.error)
        GaldavioDialogActions(
            onCancel = onClose,
            onConfirm = {
                vm.save(entry?.id, mapOf(
                    "name" to name.trim(),
                    "voucher_type" to type,
                    "frequency" to frequency,
                    "day" to (day.toIntOrNull() ?: 1),
                    "next_date" to next,
                    "narration" to narration.trim(),
                    "lines" to listOf(
                        mapOf("ledger_id" to debitLedger, "debit" to amount, "credit" to "0"),
                        mapOf("ledger_id" to creditLedger, "debit" to "0", "credit" to amount),
                    ),
                ), onClose)
            },
            confirmEnabled = name.isNotBlank() && debitLedger != null && creditLedger != null && amount.isNotBlank() && !vm.busy,
        )
    }
}
