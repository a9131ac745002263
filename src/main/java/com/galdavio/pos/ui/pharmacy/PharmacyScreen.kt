/*
 * Runs a three-tab pharmacy screen backed by PharmacyViewModel: expiring batches grouped by
 * supplier with a bulk return, a dated Schedule H1 sales register with CSV export, and a same-salt
 * substitute lookup. The screen owns the selected tab, and each tab change asks the view model to
 * load the data that tab needs. Tabs read the view model's observable fields (expiring, register,
 * substitutes, loading, error, within, from, to), write filters back into it, then call its load
 * or action methods. Ticked lots, the picker flag and the chosen medicine name are held with
 * remember inside each tab, so they are lost whenever the user switches tabs.
 */
package com.galdavio.pos.ui.pharmacy

import android.content.Context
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
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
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
import com.galdavio.pos.data.remote.ExpiryGroup
import com.galdavio.pos.data.remote.ExpiryLot
import com.galdavio.pos.data.remote.H1Row
import com.galdavio.pos.data.remote.SubstituteDto
import com.galdavio.pos.data.store.StoreProfile
import com.galdavio.pos.ui.components.DateField
import com.galdavio.pos.ui.components.EmptyHint
import com.galdavio.pos.ui.components.ItemLinePicker
import com.galdavio.pos.ui.components.GaldavioConfirmDialog
import com.galdavio.pos.ui.components.ErrorLine
import com.galdavio.pos.ui.components.Panel
import com.galdavio.pos.ui.components.ScreenHeader
import com.galdavio.pos.ui.components.ScreenTabs
import com.galdavio.pos.ui.components.SectionLabel
import com.galdavio.pos.ui.components.StatusPill
import com.galdavio.pos.ui.components.ToastOn
import com.galdavio.pos.ui.components.exportFile
import com.galdavio.pos.ui.components.inr
import com.galdavio.pos.ui.components.pageInsets
import com.galdavio.pos.ui.components.showExpiry
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Pharmacy: near-expiry sweep, Schedule H1 register, drug substitutes. */
@Composable
fun PharmacyScreen(viewModel: PharmacyViewModel, onBack: () -> Unit, modifier: Modifier = Modifier) {
    // A store without the pharmacy feature sees only the near-expiry tab; a chemist sees the full module.
    val generic = StoreProfile.current
    val showRegister = generic.feature("pharmacy", generic.isPharmacy())
    // When the register is hidden, only the first label is kept, so the tab bar is not drawn and
    // tab can never leave 0.
    val tabLabels = if (showRegister) TABS else listOf(TABS.first())
    var tab by remember { mutableIntStateOf(0) }
    // This effect restarts whenever tab changes, and it also runs on first composition with tab 0.
    // The substitutes tab has no load here because its data depends on a medicine the user has not
    // yet picked.
    LaunchedEffect(tab) {
        if (tab == 0) viewModel.loadExpiring()
        else if (tab == 1) viewModel.loadRegister()
    }
    // The callback sets message back to null once ToastOn has handled it.
    ToastOn(viewModel.message) { viewModel.message = null }

    Column(modifier.fillMaxSize().background(GaldavioColors.background)) {
        ScreenHeader(
            title = if (showRegister) "Pharmacy" else "Near expiry",
            onBack = onBack,
            busy = viewModel.loading,
        )
        if (tabLabels.size > 1) ScreenTabs(tabLabels, tab, onSelect = { tab = it })
        Column(pageInsets(Modifier.fillMaxSize())) {
            ErrorLine(viewModel.error)
            // Any tab other than 0 or 1 falls to substitutes, which can only be reached when all
            // three labels are shown.
            when (tab) {
                0 -> ExpiryTab(viewModel)
                1 -> RegisterTab(viewModel)
                else -> SubstitutesTab(viewModel)
            }
        }
    }
}

@Composable
private fun ExpiryTab(vm: PharmacyViewModel) {
    // Ticked lots are keyed by batchId, so ticking a lot that is already ticked replaces its entry
    // instead of adding a second one. Because this is a state map, a change in its size recomposes
    // the bulk bar and the dialog text.
    val chosen = remember { mutableStateMapOf<String, ExpiryLot>() }
    val confirmReturn = remember { mutableStateOf(false) }

    if (confirmReturn.value) {
        GaldavioConfirmDialog(
            title = "Return to suppliers?",
            message = "One debit note per bill for ${chosen.size} lot(s); the amount comes off what you owe each supplier.",
            confirmText = "Return",
            onDismiss = { confirmReturn.value = false },
            onConfirm = {
                vm.returnLots(chosen.values.toList()) { chosen.clear() }
                confirmReturn.value = false
            },
        )
    }

    LazyColumn(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        contentPadding = PaddingValues(vertical = 12.dp),
    ) {
        // The bulk bar is always the first item, so the day filter stays reachable even when the
        // list is empty.
        item { ExpiryBulkBar(chosen, vm, confirmReturn) }
        if (vm.expiring.isEmpty()) item { EmptyExpiry(vm) }
        vm.expiring.forEach { group ->
            item(key = group.vendorName) { VendorHeader(group) }
            items(group.lots, key = { it.batchId }) { lot -> ExpiryLotRow(lot, chosen) }
        }
    }
}

@Composable
private fun RegisterTab(vm: PharmacyViewModel) {
    val context = LocalContext.current
    // This scope lets the export click call the suspending registerCsv, and the call ends if the
    // tab leaves composition.
    val scope = rememberCoroutineScope()
    LazyColumn(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        contentPadding = PaddingValues(vertical = 12.dp),
    ) {
        item { RegisterHeader(vm, scope, context) }
        item { RegisterHint() }
        // register is null until a load returns, and orEmpty makes that case show the empty hint.
        val rows = vm.register?.rows.orEmpty()
        if (rows.isEmpty()) item { RegisterEmpty() }
        // Two rows can share an invoice number and drug, so the row's position goes into the key,
        // since the lazy list does not allow repeated keys.
        itemsIndexed(rows, key = { i, it -> "$i:${it.invoiceNumber}${it.drug}" }) { _, row -> RegisterRow(row) }
    }
}

@Composable
private fun SubstitutesTab(vm: PharmacyViewModel) {
    val picking = remember { mutableStateOf(false) }
    val chosenName = remember { mutableStateOf<String?>(null) }
    if (picking.value) {
        ItemLinePicker(
            title = "Medicine",
            onPick = { line ->
                chosenName.value = line.product.name +
                    (line.product.salt.ifBlank { null }?.let { " — $it" } ?: "")
                vm.findSubstitutes(line.product.id)
                picking.value = false
            },
            onDismiss = { picking.value = false },
            askQuantity = false,
        )
    }
    LazyColumn(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        contentPadding = PaddingValues(vertical = 12.dp),
    ) {
        item { SubstitutesHeader(picking, chosenName) }
        val subs = vm.substitutes
        // A null list means nothing has been looked up yet, so only a non-null empty list shows
        // the empty hint.
        if (subs != null && subs.isEmpty()) item { SubstitutesEmpty() }
        items(subs ?: emptyList(), key = { it.productId }) { sub ->
            SubstituteRow(sub)
        }
    }
}

/** Which sweep. */
private val TABS = listOf("Near expiry", "H1 register", "Substitutes")

// ─── near expiry ────────────────────────────────────────────────────────────

/** How far ahead to look, and the return of the lots ticked below. */
@Composable
private fun ExpiryBulkBar(chosen: MutableMap<String, ExpiryLot>, vm: PharmacyViewModel, confirmReturn: MutableState<Boolean>) {
    Panel {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Expiring within", color = GaldavioColors.textSecondary, fontSize = 13.sp)
            // A chip shows as selected only when vm.within equals its value. A click sets within
            // and reloads the list straight away.
            listOf(30, 60, 90, 180).forEach { d ->
                FilterChip(selected = vm.within == d, onClick = { vm.within = d; vm.loadExpiring() }, label = { Text("$d days") })
            }
        }
        // The button needs at least one ticked lot and no load in progress.
        Button(onClick = { confirmReturn.value = true }, enabled = chosen.isNotEmpty() && !vm.loading) {
            Text(if (chosen.isEmpty()) "Tick lots to return them" else "Return ${chosen.size} lot(s) to suppliers")
        }
    }
}

@Composable
private fun EmptyExpiry(vm: PharmacyViewModel) {
    // The hint is hidden while loading, so it does not flash during a fetch that may return lots.
    if (!vm.loading) EmptyHint("Nothing near expiry", "No batch in stock expires within ${vm.within} days.")
}

@Composable
private fun VendorHeader(group: ExpiryGroup) {
    // Lots grouped under a blank vendor name get a fixed label.
    SectionLabel(group.vendorName.ifBlank { "No supplier" })
}

/** One batch; only a lot bought on a supplier's bill can be ticked to go back on it. */
@Composable
private fun ExpiryLotRow(lot: ExpiryLot, chosen: MutableMap<String, ExpiryLot>) {
    // Only a lot with a bill item can be ticked, because each return is raised against the bill
    // the lot was bought on.
    val canReturn = lot.billItemId != null
    Row(
        Modifier.fillMaxWidth().background(GaldavioColors.surface, RoundedCornerShape(10.dp)).padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(
            checked = lot.batchId in chosen,
            onCheckedChange = { on -> if (on) chosen[lot.batchId] = lot else chosen.remove(lot.batchId) },
            enabled = canReturn,
        )
        Column(Modifier.weight(1f)) {
            Text(lot.product, color = GaldavioColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            Text(
                "Batch ${lot.batchNumber} · expires ${showExpiry(lot.expiryDate)} · " +
                    (lot.billNumber?.let { "bill $it" } ?: "no purchase bill"),
                color = GaldavioColors.textSecondary, fontSize = 12.sp,
            )
            Text("${lot.quantity} in stock · ${lot.returnable} can go back · ${inr(lot.value)}",
                color = GaldavioColors.textSecondary, fontSize = 12.sp)
        }
        // For example, daysLeft −3 shows "Expired" in red, 12 shows "12 days" in red, and 45 shows
        // "45 days" in amber.
        StatusPill(
            if (lot.daysLeft < 0) "Expired" else "${lot.daysLeft} days",
            if (lot.daysLeft < 30) GaldavioColors.dangerRed else GaldavioColors.warningAmber,
        )
    }
}

// ─── H1 register ────────────────────────────────────────────────────────────

@Composable
private fun RegisterHeader(vm: PharmacyViewModel, scope: CoroutineScope, context: Context) {
    Panel {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Editing a date only updates vm.from or vm.to, and the register reloads only when
            // Show is pressed.
            DateField("From", vm.from, { vm.from = it }, Modifier.weight(1f))
            DateField("To", vm.to, { vm.to = it }, Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { vm.loadRegister() }, enabled = !vm.loading) { Text("Show") }
            OutlinedButton(onClick = {
                scope.launch {
                    // A null result is reported through vm.error. Otherwise the file name is built
                    // from vm.from and vm.to as they are when Export CSV is pressed.
                    val csv = vm.registerCsv()
                    if (csv == null) vm.error = "Couldn't download the register."
                    else exportFile(context, "h1-register-${vm.from}-${vm.to}.csv", "text/csv", csv)
                }
            }) { Text("Export CSV") }
        }
    }
}

@Composable
private fun RegisterHint() {
    Text("Schedule H1 medicines sold in these dates, with the patient and the prescribing doctor.",
        color = GaldavioColors.textSecondary, fontSize = 12.sp)
}

@Composable
private fun RegisterEmpty() {
    EmptyHint("No H1 sales", "No Schedule H1 medicine was sold in these dates.")
}

@Composable
private fun RegisterRow(row: H1Row) {
    Panel {
        Text("${row.drug} (${row.schedule})", color = GaldavioColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        Text("${row.date} · bill ${row.invoiceNumber} · batch ${row.batch} · ${row.quantity} ${row.unit}",
            color = GaldavioColors.textSecondary, fontSize = 12.sp)
        // Blank patient or doctor names show as a dash, and the registration number is added in
        // parentheses only when it is not blank.
        Text("Patient: ${row.patientName.ifBlank { "—" }} · Doctor: ${row.doctorName.ifBlank { "—" }}" +
            row.doctorRegNo.ifBlank { null }?.let { " ($it)" }.orEmpty(),
            color = GaldavioColors.textSecondary, fontSize = 12.sp)
    }
}

// ─── substitutes ────────────────────────────────────────────────────────────

@Composable
private fun SubstitutesHeader(picking: MutableState<Boolean>, chosenName: MutableState<String?>) {
    Panel {
        Text(chosenName.value ?: "Pick a medicine to see others with the same salt.",
            color = GaldavioColors.textPrimary, fontSize = 14.sp)
        // The button label changes once a medicine has been picked.
        Button(onClick = { picking.value = true }) { Text(if (chosenName.value == null) "Choose a medicine" else "Choose another") }
    }
}

@Composable
private fun SubstitutesEmpty() {
    EmptyHint("No substitutes", "Nothing else in the catalogue has the same salt.")
}

@Composable
private fun SubstituteRow(sub: SubstituteDto) {
    Panel {
        Text(sub.name, color = GaldavioColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        // Blank parts are dropped before joining, so a row with a manufacturer but no schedule
        // shows just the manufacturer with no stray separator.
        Text(listOf(sub.manufacturer, sub.schedule.ifBlank { "" }).filter { it.isNotBlank() }.joinToString(" · "),
            color = GaldavioColors.textSecondary, fontSize = 12.sp)
        // The selling price comes first and the MRP follows in parentheses, both formatted by inr.
        Text("${inr(sub.price)} (MRP ${inr(sub.mrp)}) · ${sub.stock} in stock", color = GaldavioColors.textSecondary, fontSize = 12.sp)
    }
}
