/*
 * The Ledgers tab: the ledger list under its filters (LedgerItemContent) with the group totals, and
 * a ledger's statement (LedgerStatementItem) once one is opened. Changing the statement's period,
 * search, entry type or month grouping loads it again; an entry opens its voucher.
 */
package com.galdavio.pos.ui.accounts

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.data.remote.LedgerDto
import com.galdavio.pos.data.remote.LedgerStatementDto
import com.galdavio.pos.ui.components.GaldavioDialog
import com.galdavio.pos.ui.components.GaldavioDialogActions
import com.galdavio.pos.ui.components.NumberField
import com.galdavio.pos.ui.components.PeriodPreset
import com.galdavio.pos.ui.components.SelectOption
import com.galdavio.pos.ui.components.drCr
import com.galdavio.pos.ui.components.isWideScreen
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import kotlinx.coroutines.delay

/**
 * The statement is shown whenever s.statement is non-null, and the list only when it is null.
 * Moving between the two is driven by the state the view model publishes, not by anything kept
 * here.
 */
@Composable
internal fun LedgersView(s: AccountsUiState, vm: AccountsViewModel) {
    val st = s.statement
    if (st != null) StatementView(st, s, vm) else LedgerList(s, vm)
}

@Composable
private fun LedgerList(s: AccountsUiState, vm: AccountsViewModel) {
    // These filters use plain remember inside LedgerList. Opening a statement removes LedgerList
    // from composition, so on the way back every filter starts at its default again. An empty
    // string for nature or groupId means no filter.
    val nature = remember { mutableStateOf("") }
    val groupId = remember { mutableStateOf("") }
    val parties = remember { mutableStateOf("") }
    val showFilters = remember { mutableStateOf(false) }
    val hideZero = remember { mutableStateOf(false) }
    // The empty-id option comes first, so picking "All groups" puts groupId back to "", which the
    // filter below reads as no group filter.
    val groupOptions = listOf(SelectOption("", "All groups")) + s.groups.map { SelectOption(it.id, it.name) }
    // The four tests must all pass. For example, groupId "g1", parties "only" and hideZero on keep
    // only ledgers in g1 that have a partyId and a balance other than exactly 0.0. For parties,
    // "hide" keeps ledgers without a party, "only" keeps those with one, and any other value keeps
    // all. Reading each .value here makes a filter change recompose the list.
    val shown = s.ledgers.filter { l ->
        (nature.value.isEmpty() || l.nature == nature.value) &&
            (groupId.value.isEmpty() || l.groupId == groupId.value) &&
            when (parties.value) { "hide" -> l.partyId == null; "only" -> l.partyId != null; else -> true } &&
            (!hideZero.value || l.balance != 0.0)
    }
    val wide = isWideScreen()
    // The header gets the MutableState holders themselves, not their values, so it can change the
    // filters this list reads. It also gets the already-filtered list.
    val header = LedgerItemContent(wide, nature, groupOptions, groupId, parties, showFilters, hideZero, shown)
    LazyColumn(contentPadding = PaddingValues(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        item {
            Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                // The toggle exists only on narrow screens. On wide ones nothing here changes
                // showFilters, and the header is told the width through wide.
                if (!wide) TextButton(onClick = { showFilters.value = !showFilters.value }) {
                    Text(if (showFilters.value) "Hide filters" else "Filters")
                }
                TextButton(onClick = { vm.showNewLedger(true) }) { Text("New ledger") }
            }
        }
        item { with(header) { invoke() } }
        // The loading hint sits above whatever ledgers are already present; it does not replace
        // them.
        if (!s.ledgersLoaded) item { Hint("Loading…") }
        // Ledger ids must be unique within s.ledgers, because LazyColumn throws on duplicate keys.
        items(shown, key = { it.id }) { l -> LedgerRow(l) { vm.openStatement(l.id) } }
        if (s.groupSummary.isNotEmpty()) {
            item { Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) { SectionTitle("Groups") } }
            // The "g" prefix keeps group keys apart from ledger keys in the same LazyColumn, so a
            // group and a ledger that share an id don't clash.
            items(s.groupSummary, key = { "g" + it.id }) { g ->
                Row(Modifier.fillMaxWidth().padding(start = (16 + 12 * (g.level ?: 0)).dp, end = 16.dp)) {
                    // The count is added only when ledgerCount is non-null, as in "Cash (3)".
                    Text(g.name + (g.ledgerCount?.let { " ($it)" } ?: ""), Modifier.weight(1f), fontSize = 14.sp)
                    Text(drCr(g.balance ?: 0.0), fontSize = 14.sp)
                }
            }
        }
    }
}

@Composable
private fun LedgerRow(l: LedgerDto, onClick: () -> Unit) {
    // Because clickable comes before padding, the padded area is part of the touch target too.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp)) {
        Column(Modifier.weight(1f)) {
            Text(l.name, color = GaldavioColors.textPrimary, fontSize = 14.sp)
            // The full groupPath is preferred, and the plain group name is used when it is null.
            Text(l.groupPath ?: l.group, color = GaldavioColors.textTertiary, fontSize = 12.sp)
        }
        Text(drCr(l.balance), color = GaldavioColors.textPrimary, fontSize = 14.sp)
    }
}

@Composable
private fun StatementView(st: LedgerStatementDto, s: AccountsUiState, vm: AccountsViewModel) {
    val context = LocalContext.current
    // The remembered values are keyed by the ledger id. Opening another ledger starts fresh from
    // that statement's own period, or the screen's when it has none. A reload of the same ledger
    // keeps what the user set.
    val from = remember(st.ledger.id) { mutableStateOf(st.from ?: s.from) }
    val to = remember(st.ledger.id) { mutableStateOf(st.to ?: s.to) }
    val preset = remember(st.ledger.id) { mutableStateOf(PeriodPreset.of(from.value, to.value)) }
    val query = remember(st.ledger.id) { mutableStateOf("") }
    val vtype = remember(st.ledger.id) { mutableStateOf<String?>(null) }
    val byMonth = remember(st.ledger.id) { mutableStateOf(false) }
    // Unlike the states above, this one is not keyed by the ledger id.
    val editOpening = remember { mutableStateOf(false) }
    // This flag lets the effect below skip its first run. The statement is already on screen when
    // this view composes, so without the flag it would be fetched a second time.
    val first = remember(st.ledger.id) { mutableStateOf(true) }
    // Any change of the filters loads the statement again; typing waits for a pause.
    LaunchedEffect(from.value, to.value, query.value, vtype.value, byMonth.value) {
        if (first.value) { first.value = false; return@LaunchedEffect }
        // LaunchedEffect cancels the running coroutine whenever a key changes. Each keystroke
        // therefore restarts the 400 ms wait, and only a value held that long reaches
        // openStatement.
        delay(400)
        // statementCentre is passed as it stands but is not an effect key, so a change to it alone
        // does not start this reload.
        vm.openStatement(st.ledger.id, from.value, to.value, s.statementCentre, query.value, vtype.value, byMonth.value)
    }
    LazyColumn(contentPadding = PaddingValues(bottom = 16.dp)) {
        item {
            // The statement header gets the filter states to write into; those writes are what
            // wake the effect above. preset is not a key, so changing it reloads only through the
            // from and to values it moves.
            LedgerStatementItem(
                st, s.statementCentre, vm, context, s.loading, from, to, query, vtype, byMonth, preset,
                onExport = { path, name -> vm.export(context, path, name, "text/csv") },
                editOpening = editOpening,
                wide = isWideScreen(),
            )
        }
        item { StatementLine("Opening balance", "", "", drCr(st.opening), bold = true) }
        // When months are present, the monthly summary replaces the per-entry rows; the entries
        // are drawn only when months is null.
        st.months?.let { months ->
            items(months) { m -> StatementLine(m.month, amount(m.debit), amount(m.credit), drCr(m.closing)) }
        }
        if (st.months == null) items(st.rows) { r ->
            Column(Modifier.fillMaxWidth().clickable { vm.openVoucher(r.voucherId) }) {
                StatementLine(
                    "${AccountDates.short(r.date)} · ${r.voucherNumber ?: r.number} · ${r.docLabel ?: r.voucherType.lowercase()}",
                    amount(r.debit), amount(r.credit), drCr(r.balance),
                )
                // A null against and a blank narration are dropped. If both are gone, the note is
                // empty and its line is left out.
                val note = listOfNotNull(r.against, r.narration.takeIf { it.isNotBlank() }).joinToString(" · ")
                if (note.isNotEmpty()) Text(note, Modifier.padding(horizontal = 16.dp), color = GaldavioColors.textTertiary, fontSize = 12.sp)
            }
        }
        // Totals go through money rather than amount, so a zero total still prints instead of a
        // blank cell.
        item { StatementLine("Total", money(st.totalDebit), money(st.totalCredit), "", bold = true) }
        item { StatementLine("Closing balance", "", "", drCr(st.closing), bold = true) }
    }
    if (editOpening.value) OpeningDialog(st.ledger, vm, editOpening)
}

/**
 * A zero amount gives a blank cell, so a row with debit 500 and credit 0 fills only the debit
 * column.
 */
private fun amount(v: Double) = if (v == 0.0) "" else money(v)

@Composable
private fun StatementLine(label: String, debit: String, credit: String, balance: String, bold: Boolean = false) {
    val weight = if (bold) FontWeight.SemiBold else FontWeight.Normal
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
        Text(label, Modifier.weight(1f), color = GaldavioColors.textPrimary, fontSize = 13.sp, fontWeight = weight)
        // The three value columns are a fixed 100dp and right-aligned, so figures line up from row
        // to row. Empty strings still take their width, which keeps the columns aligned.
        listOf(debit, credit, balance).forEach {
            Text(it, Modifier.width(100.dp), fontSize = 13.sp, fontWeight = weight, textAlign = TextAlign.End)
        }
    }
}

/** The ledger's opening balance, debit or credit. */
@Composable
private fun OpeningDialog(ledger: LedgerDto, vm: AccountsViewModel, open: MutableState<Boolean>) {
    // The field starts blank for a 0.0 balance, and otherwise shows Double.toString, for example
    // 1500.0 gives "1500.0". The dialog leaves composition when closed, so each opening reads the
    // ledger again.
    var amount by remember { mutableStateOf(if (ledger.openingBalance == 0.0) "" else ledger.openingBalance.toString()) }
    var type by remember { mutableStateOf(ledger.openingType) }
    GaldavioDialog(title = "Opening balance of ${ledger.name}", onDismiss = { open.value = false }) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            NumberField(amount, { amount = it }, "Amount", Modifier.weight(1f))
            // type holds "DR" or "CR". If openingType is any other value, neither chip shows as
            // selected until one is tapped.
            listOf("DR" to "Dr", "CR" to "Cr").forEach { (v, l) ->
                FilterChip(selected = type == v, onClick = { type = v }, label = { Text(l) })
            }
        }
        GaldavioDialogActions(
            onCancel = { open.value = false },
            onConfirm = { open.value = false; vm.setOpening(ledger.id, amount, type) },
        )
    }
}
