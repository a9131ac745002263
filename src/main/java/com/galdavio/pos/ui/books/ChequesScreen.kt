package com.galdavio.pos.ui.books

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galdavio.pos.data.local.entities.PartyCacheEntity
import com.galdavio.pos.data.remote.ChequeDto
import com.galdavio.pos.ui.components.DateField
import com.galdavio.pos.ui.components.EmptyHint
import com.galdavio.pos.ui.components.ErrorLine
import com.galdavio.pos.ui.components.GaldavioDialog
import com.galdavio.pos.ui.components.GaldavioDialogActions
import com.galdavio.pos.ui.components.MoneyText
import com.galdavio.pos.ui.components.NumberField
import com.galdavio.pos.ui.components.Panel
import com.galdavio.pos.ui.components.PartyPicker
import com.galdavio.pos.ui.components.ScreenHeader
import com.galdavio.pos.ui.components.ScreenTabs
import com.galdavio.pos.ui.components.SelectField
import com.galdavio.pos.ui.components.SelectOption
import com.galdavio.pos.ui.components.StatusPill
import com.galdavio.pos.ui.components.TextLine
import com.galdavio.pos.ui.components.ToastOn
import com.galdavio.pos.ui.components.inr
import com.galdavio.pos.ui.components.pageInsets
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import java.time.LocalDate

/** The register's views: the label shown and the status the server lists. */
internal val VIEWS: List<Pair<String, String>> = listOf(
    "To act on" to "OPEN",
    "Post-dated" to "POST_DATED",
    "Cleared" to "CLEARED",
    "Bounced" to "BOUNCED",
    "All" to "ALL",
)

/** The direction filter: blank lists both ways. */
private val DIRECTIONS = listOf("" to "Both", "IN" to "Received", "OUT" to "Given")

/**
 * Cheque register: cheques received and given, by view and direction. Record a cheque
 * (a later date makes it post-dated), deposit a received one, and mark any one cleared or
 * bounced.
 */
@Composable
fun ChequesScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    vm: ChequesViewModel = viewModel(),
) {
    LaunchedEffect(Unit) { vm.load() }
    ToastOn(vm.message) { vm.message = null }

    var recording by remember { mutableStateOf(false) }
    var depositing by remember { mutableStateOf<ChequeDto?>(null) }
    var bouncing by remember { mutableStateOf<ChequeDto?>(null) }
    val register = vm.register

    Column(modifier.fillMaxSize().background(GaldavioColors.background)) {
        ScreenHeader(
            "Cheques", onBack, loading = vm.loading,
            subtitle = register?.summary?.let {
                "${it.dueIn} to deposit · ${it.dueOut} to pay · ${it.comingInWeek} due this week · ${it.uncleared} not cleared"
            },
        )
        ScreenTabs(VIEWS.map { it.first }, vm.view, onSelect = { vm.show(it) })
        Column(Modifier.fillMaxSize().pageInsets()) {
            Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                DIRECTIONS.forEach { (d, label) ->
                    FilterChip(selected = vm.direction == d, onClick = { vm.filter(d) }, label = { Text(label) })
                }
            }
            Button(
                onClick = { vm.error = null; recording = true },
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp).height(48.dp),
                shape = RoundedCornerShape(10.dp),
            ) { Text("Record a cheque") }
            ErrorLine(vm.error)
            val cheques = register?.cheques.orEmpty()
            if (cheques.isEmpty()) {
                // Shown only once a register has loaded, so it does not flash during the first fetch.
                if (register != null) EmptyHint("No cheques here", "Cheques you receive or give show here until they clear.")
            } else {
                LazyColumn(contentPadding = PaddingValues(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    items(cheques, key = { it.id }) { c ->
                        ChequeCard(
                            c, busy = vm.busy,
                            onDeposit = { vm.error = null; depositing = c },
                            onClear = { vm.act(c, "clear", "Cheque ${c.number} cleared.", mapOf("cleared_on" to LocalDate.now().toString())) },
                            onBounce = { vm.error = null; bouncing = c },
                        )
                    }
                }
            }
        }
    }

    if (recording) RecordChequeDialog(vm) { recording = false }
    depositing?.let { c -> DepositDialog(c, vm) { depositing = null } }
    bouncing?.let { c -> BounceDialog(c, vm) { bouncing = null } }
}

/**
 * One cheque: party, number, date and bank, the amount and its status. A received cheque not yet
 * deposited offers Deposit; a deposited or given one still open offers Cleared and Bounced.
 */
@Composable
private fun ChequeCard(c: ChequeDto, busy: Boolean, onDeposit: () -> Unit, onClear: () -> Unit, onBounce: () -> Unit) {
    val settled = c.clearedOn != null || c.bouncedOn != null
    Panel {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(
                    "${if (c.direction == "OUT") "To" else "From"} ${c.party.ifBlank { "a party" }}",
                    color = GaldavioColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                )
                Text(
                    listOf("No. ${c.number}", showDate(c.chequeDate), c.bank.ifBlank { c.drawnOn })
                        .filter { it.isNotBlank() }.joinToString(" · "),
                    color = GaldavioColors.textSecondary, fontSize = 12.sp,
                )
                if (c.bounceReason.isNotBlank()) Text("Bounced: ${c.bounceReason}", color = GaldavioColors.dangerRed, fontSize = 12.sp)
            }
            MoneyText(c.amount, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            StatusPill(c.statusLabel.ifBlank { c.status }, if (c.due) GaldavioColors.warningAmber else GaldavioColors.textSecondary)
            if (!settled) {
                if (c.direction == "IN" && c.depositedOn == null) {
                    OutlinedButton(onClick = onDeposit, enabled = !busy, shape = RoundedCornerShape(10.dp)) { Text("Deposit") }
                } else {
                    OutlinedButton(onClick = onClear, enabled = !busy, shape = RoundedCornerShape(10.dp)) { Text("Cleared") }
                    TextButton(onClick = onBounce, enabled = !busy) { Text("Bounced", color = GaldavioColors.dangerRed) }
                }
            }
        }
    }
}

/** Records a cheque received or given. A cheque date after today makes it post-dated. */
@Composable
private fun RecordChequeDialog(vm: ChequesViewModel, onDismiss: () -> Unit) {
    val today = remember { LocalDate.now().toString() }
    var direction by remember { mutableStateOf("IN") }
    var party by remember { mutableStateOf<PartyCacheEntity?>(null) }
    var picking by remember { mutableStateOf(false) }
    var amount by remember { mutableStateOf("") }
    var number by remember { mutableStateOf("") }
    var date by remember { mutableStateOf(today) }
    var bank by remember { mutableStateOf("") }
    var notes by remember { mutableStateOf("") }
    val amt = amount.toDoubleOrNull() ?: 0.0
    // ISO dates compare as strings, so a later day is post-dated.
    val postDated = date > today
    val dateOk = Regex("""\d{4}-\d{2}-\d{2}""").matches(date)

    GaldavioDialog(title = "Record a cheque", onDismiss = { if (!vm.busy) onDismiss() }, scrollable = true) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf("IN" to "Received", "OUT" to "Given").forEach { (d, label) ->
                FilterChip(selected = direction == d, onClick = { direction = d }, label = { Text(label) })
            }
        }
        OutlinedButton(onClick = { picking = true }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp)) {
            Text(party?.name ?: if (direction == "IN") "From whom" else "To whom")
        }
        NumberField(amount, { amount = it }, "Amount", Modifier.fillMaxWidth())
        TextLine(number, { number = it.filter(Char::isDigit).take(10) }, "Cheque number")
        DateField("Cheque date", date, { date = it }, Modifier.fillMaxWidth())
        TextLine(bank, { bank = it }, if (direction == "IN") "Their bank" else "Drawn on")
        TextLine(notes, { notes = it }, "Notes (optional)")
        if (postDated) {
            Text("Post-dated: it goes into the books when you present it.", color = GaldavioColors.textSecondary, fontSize = 12.sp)
        }
        ErrorLine(vm.error)
        GaldavioDialogActions(
            onDismiss = onDismiss,
            confirmLabel = if (vm.busy) "Saving…" else "Save",
            onConfirm = {
                val p = party ?: return@GaldavioDialogActions
                vm.record(
                    mapOf(
                        "direction" to direction, "party_id" to p.id, "party" to p.name,
                        "amount" to amt, "number" to number, "cheque_date" to date,
                        "bank" to bank.trim(), "notes" to notes.trim(),
                    ),
                    postDated,
                ) { ok -> if (ok) onDismiss() }
            },
            enabled = !vm.busy && party != null && amt > 0 && number.isNotBlank() && dateOk,
        )
    }
    if (picking) {
        PartyPicker(
            title = if (direction == "IN") "Cheque from" else "Cheque to",
            types = setOf("CUSTOMER", "VENDOR", "WHOLESALER"),
            onPicked = { party = it; picking = false },
            onDismiss = { picking = false },
        )
    }
}

/** Deposits a received cheque into one of the shop's bank accounts. */
@Composable
private fun DepositDialog(c: ChequeDto, vm: ChequesViewModel, onDismiss: () -> Unit) {
    var bankId by remember { mutableStateOf(vm.banks.firstOrNull()?.id) }
    var date by remember { mutableStateOf(LocalDate.now().toString()) }
    GaldavioDialog(
        title = "Deposit cheque ${c.number}",
        subtitle = "${inr(c.amount)} from ${c.party}",
        onDismiss = { if (!vm.busy) onDismiss() },
    ) {
        if (vm.banks.isEmpty()) {
            Text("Add a bank account in Accounts first.", color = GaldavioColors.textSecondary, fontSize = 13.sp)
        } else {
            SelectField("Into bank account", vm.banks.map { SelectOption(it.id, it.name) }, selected = bankId, onSelect = { bankId = it })
        }
        DateField("Deposited on", date, { date = it }, Modifier.fillMaxWidth())
        ErrorLine(vm.error)
        GaldavioDialogActions(
            onDismiss = onDismiss,
            confirmLabel = "Deposit",
            onConfirm = {
                vm.act(c, "deposit", "Cheque ${c.number} deposited.", mapOf("bank_ledger_id" to bankId, "deposited_on" to date)) { ok ->
                    if (ok) onDismiss()
                }
            },
            enabled = !vm.busy && bankId != null,
        )
    }
}

/** Marks a cheque bounced, with the bank's reason. */
@Composable
private fun BounceDialog(c: ChequeDto, vm: ChequesViewModel, onDismiss: () -> Unit) {
    var reason by remember { mutableStateOf("") }
    GaldavioDialog(
        title = "Cheque ${c.number} bounced",
        subtitle = "${inr(c.amount)} · ${c.party}",
        onDismiss = { if (!vm.busy) onDismiss() },
    ) {
        TextLine(reason, { reason = it }, "Reason, e.g. Insufficient funds")
        ErrorLine(vm.error)
        GaldavioDialogActions(
            onDismiss = onDismiss,
            confirmLabel = "Mark bounced",
            onConfirm = {
                vm.act(
                    c, "bounce", "Cheque ${c.number} marked bounced.",
                    mapOf("bounced_on" to LocalDate.now().toString(), "bounce_reason" to reason.trim()),
                ) { ok -> if (ok) onDismiss() }
            },
            enabled = !vm.busy && reason.isNotBlank(),
            confirmDestructive = true,
        )
    }
}
