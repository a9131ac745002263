/*
 * A three-tab screen, all driven by one BranchesViewModel: today's per-branch overview, stock
 * transfers between branches, and the branch list. The screen asks the view model to load once
 * when it enters composition, and it shows the view model's error line and toast message above
 * whichever tab is selected. Each tab keeps its own dialog flags in local state. Each dialog
 * gathers its form values locally and, on confirm, passes them to vm.send, vm.receive or vm.save
 * together with its own dismiss callback.
 */
package com.galdavio.pos.ui.branches

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.data.remote.BranchFull
import com.galdavio.pos.data.remote.TransferDto
import com.galdavio.pos.data.remote.num
import com.galdavio.pos.data.store.DeviceBranch
import com.galdavio.pos.ui.components.FAB_CLEARANCE
import com.galdavio.pos.ui.components.FabBox
import com.galdavio.pos.ui.components.ErrorLine
import com.galdavio.pos.ui.components.ItemLinePicker
import com.galdavio.pos.ui.components.GaldavioDialog
import com.galdavio.pos.ui.components.GaldavioDialogActions
import com.galdavio.pos.ui.components.NumberField
import com.galdavio.pos.ui.components.PickedLine
import com.galdavio.pos.ui.components.ScreenHeader
import com.galdavio.pos.ui.components.ScreenTabs
import com.galdavio.pos.ui.components.SectionLabel
import com.galdavio.pos.ui.components.SelectField
import com.galdavio.pos.ui.components.SelectOption
import com.galdavio.pos.ui.components.TextLine
import com.galdavio.pos.ui.components.ToastOn
import com.galdavio.pos.ui.components.formatQuantity
import com.galdavio.pos.ui.components.pageInsets
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors

/**
 * The order must match the indexes in the when below: 0 is the overview, 1 is transfers, and any
 * other index is the branch list. Reordering this list without changing the when would put the
 * wrong content under each label.
 */
private val TABS = listOf("Today", "Transfers", "Branches")

@Composable
fun BranchesScreen(viewModel: BranchesViewModel, onBack: () -> Unit, modifier: Modifier = Modifier) {
    // Held with remember, so the tab survives recomposition, but the screen starts again on Today
    // whenever it re-enters composition.
    var tab by remember { mutableIntStateOf(0) }
    // Keyed on Unit, so loading runs once per entry into composition and not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.load() }
    // The callback clears the message, so one message produces one toast rather than repeating on
    // later recompositions.
    ToastOn(viewModel.message) { viewModel.message = null }

    Column(modifier.fillMaxSize().background(GaldavioColors.background)) {
        ScreenHeader(
            title = "Branches",
            onBack = onBack,
            loading = viewModel.loading,
            subtitle = DeviceBranch.name.takeIf { it.isNotBlank() }?.let { "This device: $it" },
        )
        ScreenTabs(names = TABS, selected = tab, onSelect = { tab = it })

        Column(Modifier.fillMaxSize().pageInsets()) {
            ErrorLine(viewModel.error)
            when (tab) {
                0 -> OverviewTab(viewModel)
                1 -> TransfersTab(viewModel)
                else -> BranchListTab(viewModel)
            }
        }
    }
}

@Composable
private fun OverviewTab(vm: BranchesViewModel) {
    val o = vm.overview
    LazyColumn(contentPadding = PaddingValues(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Without an overview, only the notice is emitted, and return@LazyColumn stops the builder
        // before any rows are added.
        if (o == null) {
            item { OverviewEmptyNotice() }
            return@LazyColumn
        }
        // The summary appears only with two or more branches; a single branch gets just its own
        // row.
        if (o.branches.size > 1) item { OverviewBranchSummary(o) }
        // Rows are keyed by branchId so they keep their identity across reloads; LazyColumn
        // rejects duplicate keys, so branch ids must be unique here.
        items(o.branches, key = { it.branchId }) { branch ->
            OverviewBranchRow(branch)
        }
    }
}

@Composable
private fun TransfersTab(vm: BranchesViewModel) {
    var sending by remember { mutableStateOf(false) }
    var receiving by remember { mutableStateOf<TransferDto?>(null) }
    val context = LocalContext.current
    // The dialog is composed only while sending is true, so its remembered lines and fields are
    // dropped on close and each new send starts empty.
    if (sending) SendDialog(vm) { sending = false }
    receiving?.let { t -> ReceiveDialog(t, vm) { receiving = null } }

    LazyColumn(contentPadding = PaddingValues(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { TransfersActions(vm, { sending = true }) }
        // Fewer than two branches shows the setup notice and skips the empty-list notice, but any
        // existing transfers are still listed below it.
        if (vm.branches.size < 2) item { TransfersNeedBranchesNotice() }
        else if (vm.transfers.isEmpty()) {
            item { NoTransfersNotice() }
        }
        // Tapping receive on a row stores that transfer, which opens ReceiveDialog for it.
        items(vm.transfers, key = { it.id }) { t ->
            TransferRow(t, vm, context) { receiving = it }
        }
    }
}

@Composable
private fun SendDialog(vm: BranchesViewModel, onDismiss: () -> Unit) {
    // The source is the branch whose id matches this device; otherwise it is the first branch, or
    // null with no branches. For example, with [A, B] and the device set to B, here is B.
    val here = vm.branches.firstOrNull { it.id == DeviceBranch.id } ?: vm.branches.firstOrNull()
    // The default destination is the first active branch other than the source. When there is none
    // it stays null, which keeps Send disabled.
    var toBranch by remember { mutableStateOf(vm.branches.firstOrNull { it.id != here?.id && it.isActive }) }
    // A snapshot list, so adding or removing lines recomposes the dialog.
    var lines = remember { mutableStateListOf<PickedLine>() }
    var picking by remember { mutableStateOf(false) }
    var vehicle by remember { mutableStateOf("") }
    var notes by remember { mutableStateOf("") }

    // The picker sits over this dialog; each add appends a line and closes the picker, and the
    // same product may be added more than once as separate lines.
    if (picking) {
        ItemLinePicker(
            title = "Add an item",
            onAdd = { lines.add(it); picking = false },
            onDismiss = { picking = false },
        )
    }

    GaldavioDialog(
        title = "Send stock",
        onDismiss = onDismiss,
        subtitle = "From ${here?.name ?: "this branch"}",
        width = 560.dp,
        scrollable = true,
    ) {
        // This uses the same filter as the default destination, so the preselected id is always
        // among the options; a chosen id comes from these options, so first() finds it.
        val others = vm.branches.filter { it.id != here?.id && it.isActive }
        SelectField("To", others.map { SelectOption(it.id, it.name) }, toBranch?.id,
            { id -> toBranch = others.first { it.id == id } },
            modifier = Modifier.fillMaxWidth(),
            placeholder = "Choose the branch")

        SectionLabel("Items")
        // The remove button uses the index captured during this composition.
        lines.forEachIndexed { i, l ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${l.product.name} · ${formatQuantity(l.quantity)} ${l.unit?.name ?: l.product.uom}",
                    color = GaldavioColors.textPrimary, fontSize = 14.sp, modifier = Modifier.weight(1f))
                IconButton(onClick = { lines.removeAt(i) }) { RemoveLineIcon() }
            }
        }
        TextButton(onClick = { picking = true }) { AddLineLabel() }

        // The vehicle number is uppercased as it is typed.
        TextLine(vehicle, { vehicle = it.uppercase() }, "Vehicle no. (optional)")
        TextLine(notes, { notes = it }, "Note (optional)")
        Text("Goods leave this branch now and reach the other when it receives them. Above ₹50,000 they need an e-way bill.",
            color = GaldavioColors.textTertiary, fontSize = 12.sp)

        // Confirm needs a destination, at least one line and no load in progress. toList() hands
        // over a copy, so later edits to the dialog's list do not change what was sent.
        GaldavioDialogActions(onDismiss = onDismiss, confirmLabel = "Send",
            onConfirm = { toBranch?.let { t -> vm.send(t, lines.toList(), vehicle, notes, onDismiss) } },
            confirmEnabled = toBranch != null && lines.isNotEmpty() && !vm.loading)
    }
}

/** Records how much of each sent line arrived; any shortfall is written off as lost in transit. */
@Composable
private fun ReceiveDialog(t: TransferDto, vm: BranchesViewModel, onDismiss: () -> Unit) {
    // Keyed by transfer item id and prefilled with each sent base quantity, so confirming without
    // edits reports everything as received. Values are kept as the typed strings.
    val got = remember { mutableStateMapOf<String, String>().apply {
        t.items.forEach { put(it.id, formatQuantity(num(it.baseQuantity))) }
    } }
    var note by remember { mutableStateOf("") }

    GaldavioDialog(
        title = "Receive ${t.challanNumber}",
        onDismiss = onDismiss,
        subtitle = "From ${t.fromBranchName}",
        width = 520.dp,
        scrollable = true,
    ) {
        Text("Count what arrived. Anything short is written off as lost in transit.", color = GaldavioColors.textSecondary, fontSize = 13.sp)
        t.items.forEach { item ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Column(Modifier.weight(1f)) {
                    Text(item.productName, color = GaldavioColors.textPrimary, fontSize = 14.sp)
                    // The batch suffix is added only when the item has a non-blank batch number.
                    Text("Sent ${formatQuantity(num(item.baseQuantity))} ${item.uom}" +
                        (if (item.batchNumber.isNotBlank()) " · batch ${item.batchNumber}" else ""),
                        color = GaldavioColors.textSecondary, fontSize = 12.sp)
                }
                // The empty-string fallback covers an id with no entry; every item id in this
                // transfer is prefilled above.
                NumberField(got[item.id] ?: "", { got[item.id] = it }, "Got", Modifier.width(110.dp))
            }
        }
        TextLine(note, { note = it }, "Note (e.g. 2 broken)")
        // got.toMap() passes a copy of the counts. Confirm is blocked only while loading; the
        // entered counts are not checked here.
        GaldavioDialogActions(onDismiss = onDismiss, confirmLabel = "Receive",
            onConfirm = { vm.receive(t, got.toMap(), note, onDismiss) }, confirmEnabled = !vm.loading)
    }
}

/** Lists the branches; the dialog adds a new one or edits the chosen one. */
@Composable
private fun BranchListTab(vm: BranchesViewModel) {
    // A non-null editing value or the adding flag opens the dialog; dismissing it resets both.
    var editing by remember { mutableStateOf<BranchFull?>(null) }
    var adding by remember { mutableStateOf(false) }
    val context = LocalContext.current

    if (adding || editing != null) {
        BranchDialog(existing = editing, vm = vm) { adding = false; editing = null }
    }

    // The bottom padding of FAB_CLEARANCE lets the last row scroll clear of the floating button.
    FabBox("Add branch", { adding = true }, visible = true) {
        LazyColumn(
            contentPadding = PaddingValues(top = 12.dp, bottom = FAB_CLEARANCE),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item { AddBranchHint() }
            items(vm.branches, key = { it.id }) { b ->
                BranchRow(b, { editing = it }, context)
            }
        }
    }
}

@Composable
private fun BranchDialog(existing: BranchFull?, vm: BranchesViewModel, onDismiss: () -> Unit) {
    // Every field starts from the existing branch, or is blank when adding.
    var name by remember { mutableStateOf(existing?.name ?: "") }
    var code by remember { mutableStateOf(existing?.code ?: "") }
    var address by remember { mutableStateOf(existing?.address ?: "") }
    var city by remember { mutableStateOf(existing?.city ?: "") }
    var pincode by remember { mutableStateOf(existing?.pincode ?: "") }
    var phone by remember { mutableStateOf(existing?.phone ?: "") }
    // A new branch starts as not a godown and as active.
    var warehouse by remember { mutableStateOf(existing?.isWarehouse ?: false) }
    var active by remember { mutableStateOf(existing?.isActive ?: true) }

    GaldavioDialog(
        title = if (existing == null) "Add branch" else "Edit branch",
        onDismiss = onDismiss,
        width = 520.dp,
        scrollable = true,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            TextLine(name, { name = it }, "Name", Modifier.weight(2f))
            // The code is uppercased and cut to 20 characters as typed; for example, "north-01"
            // becomes "NORTH-01".
            TextLine(code, { code = it.uppercase().take(20) }, "Short code", Modifier.weight(1f))
        }
        TextLine(address, { address = it }, "Address")
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            TextLine(city, { city = it }, "City", Modifier.weight(1f))
            // The pincode accepts whole numbers only and is cut to 6 characters.
            NumberField(pincode, { pincode = it.take(6) }, "Pincode", Modifier.weight(1f), decimal = false)
        }
        TextLine(phone, { phone = it }, "Phone")
        Row(verticalAlignment = Alignment.CenterVertically) {
            Switch(checked = warehouse, onCheckedChange = { warehouse = it })
            Spacer(Modifier.width(8.dp))
            Text("Godown (stocks and sends goods)")
        }
        // The open/closed switch appears only when editing, so a new branch is always saved with
        // is_active true.
        if (existing != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Switch(checked = active, onCheckedChange = { active = it })
                Spacer(Modifier.width(8.dp))
                Text(if (active) "Open" else "Closed (keeps its history)")
            }
        }
        Text("The pincode is needed for e-way bills.", color = GaldavioColors.textTertiary, fontSize = 12.sp)

        // Only name and code are trimmed; the other fields go to save exactly as typed. existing
        // is passed along and is null when adding. Save is enabled only when name and code are
        // both non-blank.
        GaldavioDialogActions(onDismiss = onDismiss, confirmLabel = "Save",
            onConfirm = {
                vm.save(existing, mapOf(
                    "name" to name.trim(), "code" to code.trim(),
                    "address" to address, "city" to city, "pincode" to pincode,
                    "phone" to phone, "is_warehouse" to warehouse, "is_active" to active,
                ), onDismiss)
            },
            confirmEnabled = name.isNotBlank() && code.isNotBlank())
    }
}
