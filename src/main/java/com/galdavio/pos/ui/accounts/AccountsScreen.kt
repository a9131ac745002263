/*
 * The Accounts sub-screen of More: a header with the new-entry and book actions, the AccountsTab
 * row (tabs behind a feature switch show only while it is on), the period bar of the report tabs,
 * and the view of the selected tab. Reports, ledgers, bank and GSTR-2B draw AccountsViewModel's
 * state; e-invoices, recurring entries, year end and the books check bring their own view models.
 * The voucher form, voucher detail, lock and new-ledger dialogs are driven by the state's flags.
 * Parts the views share are in AccountsFields.kt.
 */
package com.galdavio.pos.ui.accounts

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.data.store.StoreProfile
import com.galdavio.pos.ui.components.DateField
import com.galdavio.pos.ui.components.ErrorLine
import com.galdavio.pos.ui.components.GaldavioDialog
import com.galdavio.pos.ui.components.GaldavioDialogActions
import com.galdavio.pos.ui.components.NumberField
import com.galdavio.pos.ui.components.PeriodControl
import com.galdavio.pos.ui.components.PeriodPreset
import com.galdavio.pos.ui.components.ScreenHeader
import com.galdavio.pos.ui.components.SelectField
import com.galdavio.pos.ui.components.SelectOption
import com.galdavio.pos.ui.components.TextLine
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors

/** Tabs shown only while their feature switch (Features screen) is on. */
private val TAB_FEATURES = mapOf(
    AccountsTab.BANK to "bank_reco",
    AccountsTab.RECURRING to "recurring",
    AccountsTab.CENTRES to "cost_centres",
    AccountsTab.MONTHLY to "month_by_month",
    AccountsTab.EDIT_LOG to "edit_log",
    AccountsTab.EINVOICE to "einvoice",
)

/** Tabs that report on the period in the bar above them. */
private val PERIOD_TABS = setOf(
    AccountsTab.TRIAL_BALANCE, AccountsTab.PROFIT_LOSS, AccountsTab.BALANCE_SHEET, AccountsTab.MONTHLY,
    AccountsTab.CENTRES, AccountsTab.DAY_BOOK, AccountsTab.AGING, AccountsTab.EDIT_LOG,
)

@Composable
fun AccountsScreen(
    viewModel: AccountsViewModel,
    role: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val s by viewModel.state.collectAsState()
    val shop = StoreProfile.current
    val tabs = AccountsTab.entries.filter { t -> TAB_FEATURES[t]?.let { shop.feature(it) } ?: true }
    var menu by remember { mutableStateOf(false) }
    var settlements by remember { mutableStateOf(false) }
    var openings by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        // Another screen may have asked for a tab or a new entry of some type.
        AccountsDeepLink.tab?.let { viewModel.selectTab(it) }
        AccountsDeepLink.tab = null
        viewModel.open()
        AccountsDeepLink.newEntry?.let { viewModel.showVoucherForm(true); viewModel.setVoucherType(it) }
        AccountsDeepLink.newEntry = null
    }

    Column(modifier.fillMaxSize().background(GaldavioColors.background)) {
        ScreenHeader("Accounts", onBack = onBack, loading = s.loading || s.exporting, actions = {
            TextButton(onClick = { viewModel.showVoucherForm(true) }) { Text("New entry") }
            Box {
                IconButton(onClick = { menu = true }) { Icon(Icons.Default.MoreVert, contentDescription = "More") }
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    DropdownMenuItem(text = { Text("New ledger") }, onClick = { menu = false; viewModel.showNewLedger(true) })
                    DropdownMenuItem(text = { Text("Lock the books") }, onClick = { menu = false; viewModel.showLockDialog(true) })
                    DropdownMenuItem(text = { Text("UPI and card settlements") }, onClick = { menu = false; settlements = true })
                    DropdownMenuItem(text = { Text("Opening balances") }, onClick = { menu = false; openings = true })
                }
            }
        })
        ScrollableTabRow(
            selectedTabIndex = tabs.indexOf(s.tab).coerceAtLeast(0),
            edgePadding = 8.dp,
            containerColor = GaldavioColors.surface,
            contentColor = GaldavioColors.primaryBlue,
        ) {
            tabs.forEach { t ->
                Tab(selected = t == s.tab, onClick = { viewModel.selectTab(t) }, text = { Text(t.title, maxLines = 1) })
            }
        }
        s.message?.let { Banner(it, GaldavioColors.successGreen) { viewModel.dismissMessages() } }
        s.error?.let { Banner(it, GaldavioColors.dangerRed) { viewModel.dismissMessages() } }
        s.reportError?.let { Banner(it, GaldavioColors.dangerRed, "Try again") { viewModel.refresh() } }
        if (s.tab in PERIOD_TABS && s.statement == null) PeriodBar(s, viewModel)

        Box(Modifier.weight(1f).fillMaxWidth()) {
            when (s.tab) {
                AccountsTab.TRIAL_BALANCE -> TrialBalanceView(s, viewModel)
                AccountsTab.PROFIT_LOSS -> ProfitLossView(s, viewModel)
                AccountsTab.BALANCE_SHEET -> BalanceSheetView(s, viewModel)
                AccountsTab.MONTHLY -> MonthlyView(s)
                AccountsTab.CENTRES -> CentresView(s, viewModel)
                AccountsTab.DAY_BOOK -> DayBookView(s, viewModel)
                AccountsTab.AGING -> AgingView(s, viewModel)
                AccountsTab.BANK -> BankView(s, viewModel, onSettlements = { settlements = true })
                AccountsTab.GSTR2B -> Gstr2bView(s, viewModel)
                AccountsTab.EINVOICE -> EInvoicesView()
                AccountsTab.LEDGERS -> LedgersView(s, viewModel)
                AccountsTab.RECURRING -> RecurringView(s.ledgers)
                AccountsTab.EDIT_LOG -> EditLogView(s, viewModel)
                AccountsTab.YEAR_END -> YearEndView(role)
                AccountsTab.BOOKS_CHECK -> BooksCheckView()
            }
        }
    }

    if (s.showVoucherForm) VoucherFormDialog(s, viewModel)
    s.voucherDetail?.let { VoucherDetailDialog(it, s, viewModel) }
    if (s.showLockDialog) LockDialog(s, viewModel)
    if (s.showNewLedger) NewLedgerDialog(s, viewModel)
    if (settlements) SettlementsView(onDismiss = { settlements = false })
    if (openings) OpeningsView(onDismiss = { openings = false })
}

/** The period of the report tabs, and the closing stock of profit & loss and the balance sheet. */
@Composable
private fun PeriodBar(s: AccountsUiState, viewModel: AccountsViewModel) {
    var preset by remember { mutableStateOf(PeriodPreset.of(s.from, s.to)) }
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        PeriodControl(preset, s.from, s.to, { p, f, t -> preset = p; viewModel.setPeriod(f, t) })
        if (s.tab == AccountsTab.PROFIT_LOSS || s.tab == AccountsTab.BALANCE_SHEET) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                NumberField(s.closingStock, viewModel::setClosingStock, "Closing stock (blank: from items)", Modifier.weight(1f))
                TextButton(onClick = { viewModel.refresh() }) { Text("Show") }
            }
        }
    }
}

/** New or changed manual entry: type, date, lines, cost centre, narration; the owner's PIN when asked. */
@Composable
private fun VoucherFormDialog(s: AccountsUiState, viewModel: AccountsViewModel) {
    val editing = s.editingVoucher
    var pin by remember { mutableStateOf("") }
    val options = ledgerOptions(s.ledgers)
    GaldavioDialog(
        title = if (editing != null) "Change ${editing.number}" else "New entry",
        onDismiss = { viewModel.showVoucherForm(false) },
        width = 640.dp,
        scrollable = true,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            VOUCHER_TYPES.forEach { (type, label) ->
                FilterChip(selected = s.voucherType == type, onClick = { viewModel.setVoucherType(type) }, label = { Text(label) })
            }
        }
        DateField("Date", s.voucherDate, viewModel::setVoucherDate, Modifier.fillMaxWidth())
        s.voucherLines.forEachIndexed { i, line ->
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                SelectField("Ledger", options, line.ledgerId, { viewModel.updateVoucherLine(i, line.copy(ledgerId = it)) }, Modifier.weight(2f))
                NumberField(line.debit, { viewModel.updateVoucherLine(i, line.copy(debit = it)) }, "Debit", Modifier.weight(1f))
                NumberField(line.credit, { viewModel.updateVoucherLine(i, line.copy(credit = it)) }, "Credit", Modifier.weight(1f))
                IconButton(onClick = { viewModel.removeVoucherLine(i) }, enabled = s.voucherLines.size > 2) {
                    Icon(Icons.Default.Close, contentDescription = "Remove line")
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { viewModel.addVoucherLine() }) { Text("Add line") }
            Text(
                "Debit ${money(s.voucherDebit)} · Credit ${money(s.voucherCredit)}",
                Modifier.weight(1f),
                color = if (s.voucherDebit == s.voucherCredit) GaldavioColors.textSecondary else GaldavioColors.warningAmber,
                fontSize = 13.sp,
            )
        }
        if (s.costCentres.isNotEmpty()) SelectField(
            "Cost centre",
            listOf(SelectOption<String?>(null, "None")) + s.costCentres.filter { it.isActive }.map { SelectOption<String?>(it.id, it.name) },
            s.voucherCostCentre, { viewModel.setVoucherCostCentre(it) }, Modifier.fillMaxWidth(),
        )
        TextLine(s.voucherNarration, viewModel::setVoucherNarration, "Narration", Modifier.fillMaxWidth())
        if (editing != null) TextLine(s.voucherReason, viewModel::setVoucherReason, "Why change it (kept in the edit log)", Modifier.fillMaxWidth())
        if (s.needsOwnerPin) {
            Text("This entry needs the owner's approval.", color = GaldavioColors.warningAmber, fontSize = 13.sp)
            NumberField(pin, { pin = it }, "Owner's PIN", Modifier.fillMaxWidth(), decimal = false)
        }
        ErrorLine(s.voucherError)
        GaldavioDialogActions(
            onCancel = { viewModel.showVoucherForm(false) },
            onConfirm = { if (s.needsOwnerPin) viewModel.approveWithOwnerPin(pin) else viewModel.postVoucher() },
            confirmLabel = if (s.voucherSaving) "Saving…" else if (s.needsOwnerPin) "Approve and post" else "Post",
            confirmEnabled = !s.voucherSaving,
        )
    }
}

/** One voucher with its lines; it can be changed or reversed from here. */
@Composable
private fun VoucherDetailDialog(v: com.galdavio.pos.data.remote.VoucherDetailDto, s: AccountsUiState, viewModel: AccountsViewModel) {
    var reversing by remember(v.id) { mutableStateOf(false) }
    var reason by remember(v.id) { mutableStateOf("") }
    GaldavioDialog(
        title = "${v.number} · ${v.voucherType.lowercase().replaceFirstChar { it.uppercase() }}",
        subtitle = AccountDates.pretty(v.date) + (v.costCentre?.let { " · $it" } ?: ""),
        onDismiss = { viewModel.closeVoucher() },
        width = 600.dp,
        scrollable = true,
    ) {
        v.narration?.takeIf { it.isNotBlank() }?.let { Text(it, color = GaldavioColors.textSecondary, fontSize = 13.sp) }
        v.lines.orEmpty().forEach { l ->
            Row(Modifier.fillMaxWidth()) {
                Text(l.ledger ?: l.ledgerId, Modifier.weight(1f), color = GaldavioColors.textPrimary, fontSize = 14.sp)
                Text((l.debit ?: 0.0).takeIf { it > 0 }?.let { "Dr ${money(it)}" } ?: "", Modifier.width(120.dp), fontSize = 14.sp)
                Text((l.credit ?: 0.0).takeIf { it > 0 }?.let { "Cr ${money(it)}" } ?: "", Modifier.width(120.dp), fontSize = 14.sp)
            }
        }
        when {
            v.isReversed == true -> Text("Reversed.", color = GaldavioColors.warningAmber, fontSize = 13.sp)
            v.replacedBy != null -> Text("Changed; see ${v.replacedBy}.", color = GaldavioColors.warningAmber, fontSize = 13.sp)
        }
        if (reversing) TextLine(reason, { reason = it }, "Why reverse it (kept in the edit log)", Modifier.fillMaxWidth())
        val open = v.isReversed != true && v.replacedBy == null
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
            if (open && v.editable != false && !reversing) TextButton(onClick = { viewModel.closeVoucher(); viewModel.editVoucher(v) }) { Text("Change") }
            if (open && !reversing) TextButton(onClick = { reversing = true }) { Text("Reverse") }
            if (reversing) TextButton(
                onClick = { viewModel.reverseVoucher(v.id, v.number, reason.trim()) },
                enabled = !s.reverseBusy,
            ) { Text(if (s.reverseBusy) "Reversing…" else "Reverse ${v.number}", color = GaldavioColors.dangerRed) }
            TextButton(onClick = { viewModel.closeVoucher() }) { Text("Close") }
        }
    }
}

/** Lock the books through a date; the locks in force are listed. */
@Composable
private fun LockDialog(s: AccountsUiState, viewModel: AccountsViewModel) {
    var date by remember { mutableStateOf(AccountDates.monthEnd(1)) }
    var reason by remember { mutableStateOf("") }
    GaldavioDialog(title = "Lock the books", onDismiss = { viewModel.showLockDialog(false) }) {
        Text(
            "No entry dated on or before this day can be added, changed or reversed.",
            color = GaldavioColors.textSecondary, fontSize = 13.sp,
        )
        s.locks.forEach { l ->
            Text("Locked through ${AccountDates.pretty(l.lockedThrough)}: ${l.reason}${l.by?.let { " ($it)" } ?: ""}", fontSize = 13.sp)
        }
        DateField("Lock through", date, { date = it }, Modifier.fillMaxWidth())
        TextLine(reason, { reason = it }, "Why (for example: GST filed)", Modifier.fillMaxWidth())
        GaldavioDialogActions(
            onCancel = { viewModel.showLockDialog(false) },
            onConfirm = { viewModel.lockThrough(date, reason.trim()) },
            confirmLabel = "Lock",
        )
    }
}

/** A new ledger in a group, or in a new group made under the chosen one. */
@Composable
private fun NewLedgerDialog(s: AccountsUiState, viewModel: AccountsViewModel) {
    var name by remember { mutableStateOf("") }
    var groupId by remember { mutableStateOf<String?>(null) }
    var newGroup by remember { mutableStateOf("") }
    var opening by remember { mutableStateOf("") }
    var openingType by remember { mutableStateOf("DR") }
    GaldavioDialog(title = "New ledger", onDismiss = { viewModel.showNewLedger(false) }) {
        TextLine(name, { name = it }, "Name", Modifier.fillMaxWidth())
        SelectField("Group", s.groups.map { SelectOption(it.id, it.name, it.nature) }, groupId, { groupId = it }, Modifier.fillMaxWidth())
        TextLine(newGroup, { newGroup = it }, "New group under it (optional)", Modifier.fillMaxWidth())
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            NumberField(opening, { opening = it }, "Opening balance", Modifier.weight(1f))
            listOf("DR" to "Dr", "CR" to "Cr").forEach { (v, l) ->
                FilterChip(selected = openingType == v, onClick = { openingType = v }, label = { Text(l) })
            }
        }
        GaldavioDialogActions(
            onCancel = { viewModel.showNewLedger(false) },
            onConfirm = {
                viewModel.showNewLedger(false)
                viewModel.createLedger(name, groupId!!, opening, openingType, newGroup)
            },
            confirmLabel = "Create",
            confirmEnabled = name.isNotBlank() && groupId != null,
        )
    }
}
