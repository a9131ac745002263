/*
 * The report tabs of Accounts. Trial balance, profit & loss, balance sheet, day book and aging draw
 * what AccountsViewModel.refresh loaded; month by month, cost centres and the edit log load their
 * own report for the period (refresh fetches nothing for them) through rememberReport. Tables are
 * lists of TRow: a label and its amounts, a ledger row opening its statement when tapped.
 */
package com.galdavio.pos.ui.accounts

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Switch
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.ColumnsBsDto
import com.galdavio.pos.data.remote.ColumnsPlDto
import com.galdavio.pos.data.remote.ReportSectionDto
import com.galdavio.pos.data.remote.problem
import com.galdavio.pos.ui.components.ErrorLine
import com.galdavio.pos.ui.components.TextLine
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.util.formatIndianCurrencyDecimal
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import retrofit2.Response

/**
 * Formats an amount for any report cell; unlike amt below, a zero still shows, so totals and group
 * rows never come out blank.
 */
internal fun money(v: Double): String = formatIndianCurrencyDecimal(v)

/** A zero amount shows as an empty cell. */
private fun amt(v: Double): String = if (v == 0.0) "" else money(v)

/** Open a ledger's statement on the Ledgers tab. */
internal fun goStatement(vm: AccountsViewModel, ledgerId: String) {
    // Switches to the Ledgers tab first and then asks the view model to open the ledger's
    // statement; rows pass this as their onCell handler and ignore the column index they are
    // given.
    vm.selectTab(AccountsTab.LEDGERS)
    vm.openStatement(ledgerId)
}

/** Loads a report when any key changes, keeping its data or its error; retry loads it again. */
@Composable
internal fun <T> rememberReport(vararg keys: Any?, load: suspend () -> Response<T>): ReportState<T> {
    // The retry counter is not keyed to keys, so it survives a change of period; because it is a
    // key of the effect below, each retry restarts the load even when the other keys are
    // unchanged.
    var reload by remember { mutableIntStateOf(0) }
    // Keyed by the same keys, so a new period resets data and error to null, and ReportBody shows
    // "Loading…" instead of the old period's figures.
    var data by remember(*keys) { mutableStateOf<T?>(null) }
    var error by remember(*keys) { mutableStateOf<String?>(null) }
    // Runs again whenever any key or the retry counter changes; Compose cancels the run still in
    // progress before starting the new one.
    LaunchedEffect(*keys, reload) {
        // Clears the last error so that, during a retry, ReportBody shows the kept data or
        // "Loading…" instead of the old banner.
        error = null
        try {
            val r = load()
            val body = r.body()
            // Data is set only when the status is 2xx and the body is not null; a 2xx with an
            // empty body is reported through problem() like any failed response.
            if (r.isSuccessful && body != null) data = body else error = r.problem()
        } catch (e: CancellationException) {
            // On the JVM, coroutine cancellation throws this exception type; it is rethrown so
            // that a load cancelled by a key change does not show up as a network error.
            throw e
        } catch (e: Exception) {
            // Any other failure, such as an I/O or parsing error, shows this fixed message, and
            // data keeps whatever value it had.
            error = "Can't reach the server. Check the connection and try again."
        }
    }
    // A new ReportState is built on each composition; its retry only bumps the counter, and that
    // restarts the effect.
    return ReportState(data, error) { reload++ }
}

/** The report's error with a retry, "Loading…" until it has data, then [content]. */
@Composable
internal fun <T> ReportBody(r: ReportState<T>, content: @Composable (T) -> Unit) {
    // Copied into a local so that the null check in the when below smart-casts it to T, which a
    // property of another class does not allow.
    val data = r.data
    when {
        // An error wins over data, so a failed retry shows its banner even when earlier data for
        // the same keys is still held.
        r.error != null -> Banner(r.error, GaldavioColors.dangerRed, "Try again", r.retry)
        data == null -> Hint("Loading…")
        else -> content(data)
    }
}

@Composable
internal fun Hint(text: String) {
    Text(text, Modifier.padding(24.dp), color = GaldavioColors.textSecondary, fontSize = 14.sp)
}

/** Rows of a label and amounts under [headers]; more than two columns scroll sideways. */
@Composable
internal fun ReportTable(headers: List<String>, rows: List<TRow>, modifier: Modifier = Modifier) {
    // Decides the layout: the aging report's six headers make it wide, while the two-column trial
    // balance and the one-column statements stretch to the screen width.
    val wide = headers.size > 2
    val scroll = rememberScrollState()
    // The outer column scrolls vertically and is not lazy, so every row is composed at once.
    Column(modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp)) {
        // One horizontal scroll wraps all rows, so the header and the body slide sideways together
        // and stay aligned.
        Column(if (wide) Modifier.horizontalScroll(scroll) else Modifier) {
            // The header is drawn as a muted TRow with an empty label and the headers as its
            // amounts, so it gets the same cell widths as the data rows.
            TableRow(TRow("", headers, muted = true), wide)
            rows.forEach { TableRow(it, wide) }
        }
    }
}

@Composable
private fun TableRow(row: TRow, wide: Boolean) {
    // The divider is drawn above the row, which separates total rows from the lines before them.
    if (row.divider) HorizontalDivider(color = GaldavioColors.border)
    val weight = if (row.bold) FontWeight.SemiBold else FontWeight.Normal
    val color = if (row.muted) GaldavioColors.textTertiary else GaldavioColors.textPrimary
    // In wide mode the row does not fill the width, because inside a horizontal scroll the width
    // is unbounded; tapping the row itself reports column 0.
    Row(
        (if (wide) Modifier else Modifier.fillMaxWidth())
            .let { m -> row.onCell?.let { on -> m.clickable { on(0) } } ?: m }
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A wide table gives the label a fixed 220dp so the columns line up across rows; a narrow
        // one lets the label take all the width the amounts leave.
        val label = Modifier.padding(start = if (row.indent) 16.dp else 0.dp)
        Text(
            row.label, if (wide) label.width(220.dp) else label.weight(1f),
            color = if (row.onCell != null) GaldavioColors.primaryBlue else color, fontSize = 14.sp, fontWeight = weight,
        )
        // Each amount cell is 120dp wide and, when the row has a handler, is clickable on its own
        // and reports its index i.
        row.amounts.forEachIndexed { i, a ->
            Text(
                a,
                Modifier.width(120.dp).let { m -> row.onCell?.let { on -> m.clickable { on(i) } } ?: m },
                color = color, fontSize = 14.sp, fontWeight = weight, textAlign = TextAlign.End,
            )
        }
    }
}

@Composable
internal fun TrialBalanceView(s: AccountsUiState, vm: AccountsViewModel) {
    val tb = s.trialBalance
    // When reportError is set, nothing is drawn here.
    if (tb == null) { if (s.reportError == null) Hint("Loading…"); return }
    val rows = buildList {
        tb.groups.forEach { g ->
            add(TRow(g.group, listOf(money(g.debit), money(g.credit)), bold = true))
            g.ledgers.forEach { l ->
                add(TRow(l.name, listOf(amt(l.debit), amt(l.credit)), indent = true,
                    onCell = l.id?.let { id -> { _: Int -> goStatement(vm, id) } }))
            }
        }
        add(TRow("Total", listOf(money(tb.totalDebit), money(tb.totalCredit)), bold = true, divider = true))
        // Added only when the difference is not zero, with the amount in the Debit column and the
        // Credit column empty.
        if (tb.openingDifference != 0.0) add(TRow("Difference in opening balances", listOf(money(tb.openingDifference), ""), muted = true))
    }
    ReportTable(listOf("Debit", "Credit"), rows)
}

/** A section's title with its total, then its rows; a row with a ledger opens its statement. */
private fun MutableList<TRow>.section(sec: ReportSectionDto, vm: AccountsViewModel) {
    // The section's title row carries its total; each of its rows is indented and can be tapped
    // only when it has a ledger id.
    add(TRow(sec.title, listOf(money(sec.total)), bold = true))
    sec.rows.forEach { r ->
        add(TRow(r.name, listOf(money(r.amount)), indent = true, onCell = r.id?.let { id -> { _: Int -> goStatement(vm, id) } }))
    }
}

@Composable
internal fun ProfitLossView(s: AccountsUiState, vm: AccountsViewModel) {
    val pl = s.profitLoss
    if (pl == null) { if (s.reportError == null) Hint("Loading…"); return }
    val rows = buildList {
        section(pl.sales, vm)
        section(pl.directIncomes, vm)
        add(TRow("Opening stock", listOf(money(pl.openingStock))))
        section(pl.purchases, vm)
        section(pl.directExpenses, vm)
        add(TRow("Closing stock", listOf(money(pl.closingStock)), muted = true))
        add(TRow("Cost of goods sold", listOf(money(pl.costOfGoodsSold))))
        // The label follows the sign: -1200.0 is labelled "Gross loss" and 0.0 "Gross profit", and
        // the amount itself is shown as it is.
        add(TRow(if (pl.grossProfit >= 0) "Gross profit" else "Gross loss", listOf(money(pl.grossProfit)), bold = true, divider = true))
        section(pl.indirectIncomes, vm)
        section(pl.indirectExpenses, vm)
        add(TRow(if (pl.netProfit >= 0) "Net profit" else "Net loss", listOf(money(pl.netProfit)), bold = true, divider = true))
    }
    ReportTable(listOf("Amount"), rows)
}

@Composable
internal fun BalanceSheetView(s: AccountsUiState, vm: AccountsViewModel) {
    val bs = s.balanceSheet
    if (bs == null) { if (s.reportError == null) Hint("Loading…"); return }
    val rows = buildList {
        // Liabilities come first, then assets; each side opens with a muted heading row that has
        // no amounts.
        listOf("Liabilities" to bs.liabilities, "Assets" to bs.assets).forEach { (side, groups) ->
            add(TRow(side, emptyList(), bold = true, muted = true))
            groups.forEach { g ->
                add(TRow(g.group, listOf(money(g.total)), bold = true))
                g.ledgers.forEach { l ->
                    add(TRow(l.name, listOf(money(l.amount)), indent = true, onCell = l.id?.let { id -> { _: Int -> goStatement(vm, id) } }))
                }
            }
            // The side's total is chosen by comparing with the literal "Assets", so the two
            // strings in the list above must stay in step with this check.
            val total = if (side == "Assets") bs.totalAssets else bs.totalLiabilities
            add(TRow("Total ${side.lowercase()}", listOf(money(total)), bold = true, divider = true))
        }
        add(TRow("Closing stock in assets", listOf(money(bs.closingStock)), muted = true))
        // Shown only when the report says that the two sides do not balance.
        if (!bs.balanced) add(TRow("The two sides don't agree. Run the books check.", emptyList(), muted = true))
    }
    ReportTable(listOf("Amount"), rows)
}

@Composable
internal fun MonthlyView(s: AccountsUiState) {
    // Which statement is shown is local to this view and does not change the selected tab.
    var sheet by remember { mutableStateOf(false) }
    Column {
        Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(selected = !sheet, onClick = { sheet = false }, label = { Text("Profit & loss") })
            FilterChip(selected = sheet, onClick = { sheet = true }, label = { Text("Balance sheet") })
        }
        if (sheet) {
            // The two branches are separate call sites, so each keeps its own report state;
            // switching the chip drops the other's state, and that report loads again when it is
            // switched back.
            ReportBody(rememberReport(s.from, s.to) { ApiClient.service.getMonthlyBs(s.from, s.to) }) { ColumnsBsTable(it) }
        } else {
            ReportBody(rememberReport(s.from, s.to) { ApiClient.service.getMonthlyPl(s.from, s.to) }) { ColumnsPlTable(it) }
        }
    }
}

/** A profit & loss with one column per month or per cost centre. */
@Composable
private fun ColumnsPlTable(pl: ColumnsPlDto) {
    val rows = buildList {
        pl.sections.forEach { sec ->
            add(TRow(sec.title, (sec.totals + sec.total).map(::money), bold = true))
            sec.rows.forEach { r -> add(TRow(r.name, (r.amounts + r.total).map(::amt), indent = true)) }
        }
        pl.lines.forEach { (key, values) ->
            add(TRow(key.replace('_', ' ').replaceFirstChar { it.uppercase() }, values.map(::money), bold = true, divider = true))
        }
    }
    ReportTable(pl.columns.map { it.label } + "Total", rows)
}

@Composable
private fun ColumnsBsTable(bs: ColumnsBsDto) {
    val rows = buildList {
        add(TRow("Liabilities", emptyList(), bold = true, muted = true))
        bs.liabilities.forEach { r -> add(TRow(r.name, r.amounts.map(::amt), indent = true)) }
        add(TRow("Total liabilities", bs.totalLiabilities.map(::money), bold = true, divider = true))
        add(TRow("Assets", emptyList(), bold = true, muted = true))
        bs.assets.forEach { r -> add(TRow(r.name, r.amounts.map(::amt), indent = true)) }
        add(TRow("Total assets", bs.totalAssets.map(::money), bold = true, divider = true))
    }
    // Unlike the profit & loss table, there is no extra Total column; there is one amount per
    // column label.
    ReportTable(bs.columns.map { it.label }, rows)
}

/** Cost centres: add one, switch one off, and the period's profit of each side by side. */
@Composable
internal fun CentresView(s: AccountsUiState, vm: AccountsViewModel) {
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // costCentres is a key, so when an add or a switch reloads the list through loadCostCentres
    // and the list changes, the report loads again.
    val report = rememberReport(s.from, s.to, s.costCentres) { ApiClient.service.getCentrePl(s.from, s.to) }
    Column {
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            s.costCentres.forEach { c ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A branch is added after " · " only when it is not blank.
                    Text(c.name + (c.branch.takeIf { it.isNotBlank() }?.let { " · $it" } ?: ""), Modifier.weight(1f), fontSize = 14.sp)
                    Switch(checked = c.isActive, onCheckedChange = { on ->
                        scope.launch {
                            // runCatching turns a thrown call into a null response, and the code
                            // below maps that to "Can't reach the server."
                            val r = runCatching { ApiClient.service.updateCostCentre(c.id, mapOf("is_active" to on)) }.getOrNull()
                            // The switch follows c.isActive, so it moves only once loadCostCentres
                            // brings back the updated list; a failure leaves it where it was.
                            if (r?.isSuccessful == true) { error = null; vm.loadCostCentres() } else error = r?.problem() ?: "Can't reach the server."
                        }
                    })
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextLine(name, { name = it }, "New cost centre", Modifier.weight(1f))
                // The button stays disabled for a blank name; the name is sent trimmed and the
                // field is cleared only on success.
                TextButton(enabled = name.isNotBlank(), onClick = {
                    scope.launch {
                        val r = runCatching { ApiClient.service.addCostCentre(mapOf("name" to name.trim())) }.getOrNull()
                        if (r?.isSuccessful == true) { name = ""; error = null; vm.loadCostCentres() }
                        else error = r?.problem() ?: "Can't reach the server."
                    }
                }) { Text("Add") }
            }
            ErrorLine(error)
        }
        ReportBody(report) { ColumnsPlTable(it) }
    }
}

@Composable
internal fun DayBookView(s: AccountsUiState, vm: AccountsViewModel) {
    val book = s.dayBook
    if (book == null) { if (s.reportError == null) Hint("Loading…"); return }
    // An empty period gets its own hint rather than an empty list.
    if (book.vouchers.isEmpty()) { Hint("No entries in this period."); return }
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Keyed by voucher id, so items keep their state when the list changes.
        items(book.vouchers, key = { it.id }) { v ->
            Column(Modifier.fillMaxWidth().clickable { vm.openVoucher(v.id) }) {
                Row {
                    Text("${AccountDates.short(v.date)} · ${v.number} · ${v.voucherType.lowercase()}", Modifier.weight(1f),
                        color = GaldavioColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    Text(money(v.total), fontSize = 14.sp, fontWeight = FontWeight.Medium)
                }
                v.lines.forEach { l ->
                    Text(
                        "${l.ledger}  " + (if (l.debit > 0) "Dr ${money(l.debit)}" else "Cr ${money(l.credit)}"),
                        color = GaldavioColors.textSecondary, fontSize = 12.sp,
                    )
                }
                if (v.narration.isNotBlank()) Text(v.narration, color = GaldavioColors.textTertiary, fontSize = 12.sp)
            }
        }
    }
}

@Composable
internal fun AgingView(s: AccountsUiState, vm: AccountsViewModel) {
    Column {
        Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(selected = s.agingKind == "receivables", onClick = { vm.setAgingKind("receivables") }, label = { Text("Customers owe you") })
            FilterChip(selected = s.agingKind == "payables", onClick = { vm.setAgingKind("payables") }, label = { Text("You owe suppliers") })
        }
        val aging = s.aging
        // Returns only from the Column's lambda, so the two chips stay visible while the report
        // loads.
        if (aging == null) { if (s.reportError == null) Hint("Loading…"); return@Column }
        val rows = buildList {
            aging.rows.forEach { r ->
                add(TRow(r.name, listOf(r.d0to30, r.d31to60, r.d61to90, r.over90, r.onAccount, r.total).map(::amt),
                    onCell = r.ledgerId?.let { id -> { _: Int -> goStatement(vm, id) } }))
            }
            val t = aging.totals
            add(TRow("Total", listOf(t.d0to30, t.d31to60, t.d61to90, t.over90, t.onAccount, t.total).map(::money), bold = true, divider = true))
        }
        ReportTable(listOf("0–30 days", "31–60", "61–90", "Over 90", "On account", "Total"), rows)
    }
}

/** Reversals, back-dated entries and changes in the period; a row with an entry opens it. */
@Composable
internal fun EditLogView(s: AccountsUiState, vm: AccountsViewModel) {
    // Loaded for the period through rememberReport, since refresh fetches nothing for this report.
    ReportBody(rememberReport(s.from, s.to) { ApiClient.service.getEditLog(s.from, s.to) }) { log ->
        if (log.rows.isEmpty()) Hint("Nothing was changed in this period.")
        else LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(log.rows) { r ->
                Column(Modifier.fillMaxWidth().let { m -> r.voucherId?.let { id -> m.clickable { vm.openVoucher(id) } } ?: m }) {
                    // The kind is lowercased and its underscores are turned into spaces before it
                    // is joined with the time and the user.
                    Text("${AccountDates.pretty(r.at)} · ${r.kind.lowercase().replace('_', ' ')} · ${r.who}",
                        color = GaldavioColors.textSecondary, fontSize = 12.sp)
                    Text(r.detail, color = GaldavioColors.textPrimary, fontSize = 14.sp)
                }
            }
        }
    }
}
