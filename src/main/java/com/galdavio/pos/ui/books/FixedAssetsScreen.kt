/*
 * Shows the fixed assets register for one April–March year, drawn from FixedAssetsViewModel, which
 * this screen asks to load when it first composes. The screen lists the year's totals, a panel per
 * asset and the depreciation runs posted. Local state decides which of four dialogs is open: add
 * an asset, depreciation, sell or scrap, or confirm taking a run back. Each dialog sends its
 * fields as a map of strings to a view-model call, and a true result closes the dialog. While
 * vm.busy is set, confirm buttons are disabled and tapping outside a dialog does not close it.
 * NewFixedAssetFlow reuses the add dialog outside this screen and hands back the view model's
 * message.
 */
package com.galdavio.pos.ui.books

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galdavio.pos.data.remote.AssetRowDto
import com.galdavio.pos.data.remote.DepreciationPreviewDto
import com.galdavio.pos.data.remote.DepreciationRunDto
import com.galdavio.pos.ui.components.DateField
import com.galdavio.pos.ui.components.EmptyHint
import com.galdavio.pos.ui.components.ErrorLine
import com.galdavio.pos.ui.components.Figure
import com.galdavio.pos.ui.components.GaldavioConfirmDialog
import com.galdavio.pos.ui.components.GaldavioDialog
import com.galdavio.pos.ui.components.GaldavioDialogActions
import com.galdavio.pos.ui.components.NumberField
import com.galdavio.pos.ui.components.Panel
import com.galdavio.pos.ui.components.ScreenHeader
import com.galdavio.pos.ui.components.SectionLabel
import com.galdavio.pos.ui.components.SelectField
import com.galdavio.pos.ui.components.SelectOption
import com.galdavio.pos.ui.components.TextLine
import com.galdavio.pos.ui.components.ToastOn
import com.galdavio.pos.ui.components.inr
import com.galdavio.pos.ui.components.pageInsets
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.util.formatServerTime
import java.time.LocalDate
import kotlinx.coroutines.launch

/** Start year of the April–March financial year today is in: 2025 from April 2025 to March 2026. */
internal fun fyNow(): Int = LocalDate.now().let { if (it.monthValue >= 4) it.year else it.year - 1 }

/** A "YYYY-MM-DD" day as "3 Jan 2025"; blank stays blank. */
internal fun showDate(day: String?): String =
    if (day.isNullOrBlank()) "" else formatServerTime("${day.take(10)}T00:00:00", "d MMM yyyy")

/** "FY 2024-25" for the year starting in April 2024. */
private fun fyLabel(year: Int): String = "FY $year-${"%02d".format((year + 1) % 100)}"

/**
 * Fixed assets register for one financial year: each asset's cost, depreciation and value, the
 * year's totals and the depreciation posted. Add an asset, preview and post depreciation, take a
 * posting back, and sell or scrap an asset.
 */
@Composable
fun FixedAssetsScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    vm: FixedAssetsViewModel = viewModel(),
) {
    // The Unit key runs the load once per entry into composition, not on every recomposition. The
    // second argument resets vm.message to null, so each message is a one-shot value.
    LaunchedEffect(Unit) { vm.load() }
    ToastOn(vm.message) { vm.message = null }

    // Each dialog is open while its flag is true.
    var adding by remember { mutableStateOf(false) }
    var depreciating by remember { mutableStateOf(false) }
    // selling and undoing stay as MutableState objects rather than delegated vars so they can be
    // passed down to AssetRowPanel and undoRunAction. A null value means that dialog is closed.
    val selling = remember { mutableStateOf<AssetRowDto?>(null) }
    val undoing = remember { mutableStateOf<DepreciationRunDto?>(null) }
    // Read once so the null check below smart-casts for the rest of this composition.
    val register = vm.register

    Column(modifier.fillMaxSize().background(GaldavioColors.background)) {
        ScreenHeader("Fixed assets", onBack, loading = vm.loading, subtitle = register?.rule)
        LazyColumn(
            Modifier.fillMaxSize().pageInsets(),
            contentPadding = PaddingValues(vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Unlike "Later", going back to earlier years has no limit.
                    TextButton(onClick = { vm.pickYear(vm.year - 1) }) { Text("‹ Earlier") }
                    Text(fyLabel(vm.year), Modifier.weight(1f), color = GaldavioColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    // No year after the current one has anything to show.
                    TextButton(onClick = { vm.pickYear(vm.year + 1) }, enabled = vm.year < fyNow()) { Text("Later ›") }
                }
            }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Clearing vm.error first keeps an earlier failure from showing in the new
                    // dialog, which reads the same error.
                    Button(onClick = { vm.error = null; adding = true }, Modifier.weight(1f), shape = RoundedCornerShape(10.dp)) { Text("Add an asset") }
                    OutlinedButton(onClick = { vm.error = null; depreciating = true }, Modifier.weight(1f), shape = RoundedCornerShape(10.dp)) { Text("Depreciation") }
                }
            }
            // The same vm.error also shows inside whichever dialog is open.
            item { ErrorLine(vm.error) }
            if (register != null) {
                item {
                    Panel {
                        val t = register.totals
                        Figure("At start of year", inr(t.opening))
                        Figure("Added", inr(t.additions))
                        Figure("Depreciation", inr(t.depreciation))
                        Figure("Sold or scrapped", inr(t.disposals))
                        // Only a positive amount still to post is shown, in amber, between
                        // disposals and the closing figure.
                        if (t.toPost > 0.0) Figure("Still to post", inr(t.toPost), color = GaldavioColors.warningAmber)
                        Figure("At end of year", inr(t.closing), bold = true)
                    }
                }
                // The totals panel still shows above this hint when there are no assets.
                if (register.rows.isEmpty()) {
                    item { EmptyHint("No fixed assets", "Furniture, computers, fridges and vehicles you add show here.") }
                }
                // Assets and runs share one LazyColumn, which needs unique keys. The "asset-" and
                // "run-" prefixes keep an asset and a run with the same id from clashing.
                items(register.rows, key = { "asset-${it.id}" }) { row -> Panel { AssetRowPanel(row, vm, selling) } }
                if (register.runs.isNotEmpty()) {
                    item { SectionLabel("Depreciation posted") }
                    items(register.runs, key = { "run-${it.id}" }) { run ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text("Up to ${showDate(run.upto)} · ${inr(run.total)}", color = GaldavioColors.textPrimary, fontSize = 14.sp)
                                Text(
                                    if (run.undone) "${run.voucher} · taken back" else run.voucher,
                                    color = GaldavioColors.textSecondary, fontSize = 12.sp,
                                )
                            }
                            // The confirm dialog at the end of this function is driven by undoing.
                            // The button is disabled while a request is running.
                            if (!run.undone) TextButton(onClick = undoRunAction(undoing, run), enabled = !vm.busy) { Text("Take back") }
                        }
                    }
                }
            }
        }
    }

    // The dialogs sit outside the Column so they draw over the page. Both cancelling and a
    // successful add close this one.
    if (adding) AddAssetDialog(vm, onDismiss = { adding = false }, onAdded = { adding = false })
    // The register's year end becomes the default "Up to" day. Before the register loads this is
    // null, and the dialog falls back to today.
    if (depreciating) DepreciationDialog(vm, register?.to) { depreciating = false }
    selling.value?.let { row -> DisposeDialog(row, vm) { selling.value = null } }
    // undoing is cleared before vm.undo is called, so the confirm dialog closes at once instead of
    // staying open during the request.
    undoing.value?.let { run ->
        GaldavioConfirmDialog(
            title = "Take back this depreciation?",
            message = "The entry up to ${showDate(run.upto)} (${run.voucher}, ${inr(run.total)}) is reversed.",
            onDismiss = { undoing.value = null },
            onConfirm = { undoing.value = null; vm.undo(run) },
            confirmLabel = "Take back",
        )
    }
}

/**
 * Adding a fixed asset from the "Add" hub. [onDone] gets the confirmation, or null when
 * cancelled.
 */
@Composable
fun NewFixedAssetFlow(onDone: (String?) -> Unit, vm: FixedAssetsViewModel = viewModel()) {
    // The register load also fetches the cash and bank accounts offered as "Paid from".
    LaunchedEffect(Unit) { if (vm.money.isEmpty()) vm.load() }
    // onAdded takes the message and clears it in one step, so the caller receives the confirmation
    // text only once.
    AddAssetDialog(vm, onDismiss = { onDone(null) }, onAdded = { onDone(vm.message.also { vm.message = null }) })
}

/** Name, kind, purchase date, cost, depreciation method and rate, and what it was paid from. */
@Composable
private fun AddAssetDialog(vm: FixedAssetsViewModel, onDismiss: () -> Unit, onAdded: () -> Unit) {
    // The defaults are today's date and the written-down value method at 15% a year. A null
    // paidFrom is the "Not paid yet" option.
    var name by remember { mutableStateOf("") }
    var category by remember { mutableStateOf("") }
    var date by remember { mutableStateOf(LocalDate.now().toString()) }
    var cost by remember { mutableStateOf("") }
    var method by remember { mutableStateOf("WDV") }
    var rate by remember { mutableStateOf("15") }
    var paidFrom by remember { mutableStateOf<String?>(null) }
    // An empty or unparseable cost counts as 0, which keeps Add disabled.
    val costValue = cost.toDoubleOrNull() ?: 0.0

    // Tapping outside is ignored while a request is running.
    GaldavioDialog(title = "Add a fixed asset", onDismiss = { if (!vm.busy) onDismiss() }, scrollable = true) {
        TextLine(name, { name = it }, "Name, e.g. Display fridge")
        TextLine(category, { category = it }, "Kind, e.g. Furniture (optional)")
        DateField("Bought on", date, { date = it }, Modifier.fillMaxWidth())
        NumberField(cost, { cost = it }, "Cost", Modifier.fillMaxWidth())
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The chip codes "WDV" and "SLM" are the values sent as "method".
            listOf("WDV" to "Written-down value", "SLM" to "Straight line").forEach { (k, label) ->
                FilterChip(selected = method == k, onClick = { method = k }, label = { Text(label) })
            }
        }
        NumberField(rate, { rate = it }, "Rate a year", Modifier.fillMaxWidth(), suffix = "%")
        SelectField(
            "Paid from", listOf(SelectOption<String?>(null, "Not paid yet")) + vm.money.map { SelectOption<String?>(it.id, it.name) },
            selected = paidFrom, onSelect = { paidFrom = it }, modifier = Modifier.fillMaxWidth(),
        )
        ErrorLine(vm.error)
        GaldavioDialogActions(
            onDismiss = onDismiss,
            confirmLabel = if (vm.busy) "Adding…" else "Add",
            onConfirm = {
                val body = buildMap<String, Any> {
                    // Name and category are trimmed, so a blank kind goes as an empty string. Cost
                    // and rate go as the typed strings, not the parsed numbers.
                    put("name", name.trim()); put("category", category.trim()); put("purchase_date", date)
                    put("cost", cost); put("method", method); put("rate", rate)
                    // ledger_id is sent only when an account was picked.
                    paidFrom?.let { put("ledger_id", it) }
                }
                vm.add(body) { ok -> if (ok) onAdded() }
            },
            enabled = !vm.busy && name.isNotBlank() && costValue > 0 && (rate.toDoubleOrNull() ?: 0.0) > 0,
        )
    }
}

/** Depreciation up to a day: see what it comes to per asset, then post it. */
@Composable
private fun DepreciationDialog(vm: FixedAssetsViewModel, yearEnd: String?, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    // A blank or missing year end falls back to today as "YYYY-MM-DD".
    var upto by remember { mutableStateOf(yearEnd?.takeIf { it.isNotBlank() } ?: LocalDate.now().toString()) }
    var preview by remember { mutableStateOf<DepreciationPreviewDto?>(null) }

    GaldavioDialog(title = "Depreciation", onDismiss = { if (!vm.busy) onDismiss() }, scrollable = true) {
        // A new day drops the preview of the old one.
        DateField("Up to", upto, { upto = it; preview = null }, Modifier.fillMaxWidth())
        OutlinedButton(
            onClick = { vm.error = null; val day = upto; scope.launch { val p = vm.preview(day); if (upto == day) preview = p } },
            shape = RoundedCornerShape(10.dp),
        ) { Text("See what it comes to") }
        preview?.let { p ->
            if (p.lines.isEmpty()) Text("Nothing to post up to this day.", color = GaldavioColors.textSecondary, fontSize = 13.sp)
            // Each line gives the asset, its amount and the period it covers.
            p.lines.forEach { l -> Figure(l.asset, inr(l.amount), foot = "${showDate(l.from)} – ${showDate(l.to)}") }
            Figure("Total", inr(p.total), bold = true)
        }
        ErrorLine(vm.error)
        GaldavioDialogActions(
            onDismiss = onDismiss,
            confirmLabel = if (vm.busy) "Posting…" else "Post",
            onConfirm = { vm.depreciate(upto) { ok -> if (ok) onDismiss() } },
            enabled = !vm.busy && upto.length == 10,
        )
    }
}

/** Sells an asset for an amount, or scraps it when the amount is left at nothing. */
@Composable
private fun DisposeDialog(row: AssetRowDto, vm: FixedAssetsViewModel, onDismiss: () -> Unit) {
    var amount by remember { mutableStateOf("") }
    var date by remember { mutableStateOf(LocalDate.now().toString()) }
    // Defaults to the first cash or bank account, or null when there is none.
    var into by remember { mutableStateOf(vm.money.firstOrNull()?.id) }
    // An amount above zero means a sale. Empty, "0" or "." means scrap.
    val sold = (amount.toDoubleOrNull() ?: 0.0) > 0

    GaldavioDialog(
        title = "Sell or scrap ${row.name}",
        subtitle = "Worth ${inr(row.closing)} at the end of the year",
        onDismiss = { if (!vm.busy) onDismiss() },
    ) {
        NumberField(amount, { amount = it }, "Sold for (leave empty to scrap)", Modifier.fillMaxWidth())
        DateField("On", date, { date = it }, Modifier.fillMaxWidth())
        if (sold) {
            // The account picker shows only for a sale.
            SelectField("Money received into", vm.money.map { SelectOption(it.id, it.name) }, selected = into, onSelect = { into = it }, modifier = Modifier.fillMaxWidth())
        }
        ErrorLine(vm.error)
        GaldavioDialogActions(
            onDismiss = onDismiss,
            confirmLabel = if (sold) "Sell" else "Scrap",
            onConfirm = {
                val body = buildMap<String, Any> {
                    // A blank amount is sent as "0". ledger_id goes only with a sale that has an
                    // account.
                    put("amount", amount.ifBlank { "0" }); put("date", date)
                    if (sold) into?.let { put("ledger_id", it) }
                }
                vm.dispose(row, body) { ok -> if (ok) onDismiss() }
            },
            enabled = !vm.busy && (!sold || into != null),
            confirmDestructive = !sold,
        )
    }
}
