/*
 * Gives the office its field screens: salesmen with the cash they carry, shops waiting for
 * approval, a day's visits, and beats. Each screen reads and drives a `FieldOfficeViewModel`
 * obtained through `viewModel()` and starts its own loads in a `LaunchedEffect`. `OfficePage`
 * wraps every screen in the same toast, header and error line. Dialogs are opened by local state,
 * or by `vm.editing` for shops, and read `vm.busy`, `vm.error`, `vm.check` and `vm.handovers`.
 * Taking cash needs a fixed order: the count must be checked, which sets `vm.check`, before the
 * take button enables, and any change to the count or a new salesman clears that check again.
 */
package com.galdavio.pos.ui.field

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galdavio.pos.data.local.PosDatabase
import com.galdavio.pos.data.remote.FieldBeatDto
import com.galdavio.pos.data.remote.FieldSalesmanDto
import com.galdavio.pos.ui.components.DateField
import com.galdavio.pos.ui.components.ErrorLine
import com.galdavio.pos.ui.components.FAB_CLEARANCE
import com.galdavio.pos.ui.components.FabBox
import com.galdavio.pos.ui.components.Figure
import com.galdavio.pos.ui.components.GaldavioDialog
import com.galdavio.pos.ui.components.GaldavioDialogActions
import com.galdavio.pos.ui.components.ListRow
import com.galdavio.pos.ui.components.MultiSelectField
import com.galdavio.pos.ui.components.NumberField
import com.galdavio.pos.ui.components.ScreenHeader
import com.galdavio.pos.ui.components.SectionLabel
import com.galdavio.pos.ui.components.SelectField
import com.galdavio.pos.ui.components.SelectOption
import com.galdavio.pos.ui.components.StatusTone
import com.galdavio.pos.ui.components.TextLine
import com.galdavio.pos.ui.components.ToastOn
import com.galdavio.pos.ui.components.pageInsets
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors

/** The office's field screens: a header, the error, then [content]. */
@Composable
private fun OfficePage(title: String, vm: FieldOfficeViewModel, onBack: () -> Unit, content: @Composable () -> Unit) {
    // The toast callback clears `vm.message` so it shows once.
    ToastOn(vm.message) { vm.message = null }
    Column(Modifier.fillMaxSize()) {
        // The header spinner covers both loading and a pending save (`busy`).
        ScreenHeader(title, onBack = onBack, loading = vm.loading || vm.busy)
        Column(Modifier.pageInsets()) { ErrorLine(vm.error) }
        content()
    }
}

/**
 * Only the box reacts to taps; the label beside it is plain text.
 */
@Composable
private fun Tick(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked, onChange)
        Text(label)
    }
}

/** Salesmen: their logins, the cash each holds, and taking that cash. */
@Composable
fun FieldSalesmenScreen(onBack: () -> Unit, vm: FieldOfficeViewModel = viewModel()) {
    // The `Unit` key runs these loads once per entry. Branches are needed by the salesman dialog's
    // picker.
    LaunchedEffect(Unit) { vm.loadSalesmen(); vm.loadBranches() }
    var editing by remember { mutableStateOf<FieldSalesmanDto?>(null) }
    var adding by remember { mutableStateOf(false) }
    var cashOf by remember { mutableStateOf<FieldSalesmanDto?>(null) }
    OfficePage("Salesmen", vm, onBack) {
        FabBox("Add salesman", { adding = true }) {
            LazyColumn(Modifier.fillMaxSize()) {
                if (vm.salesmen.isEmpty() && !vm.loading) item { Text("No salesmen yet.", color = GaldavioColors.textSecondary, modifier = Modifier.padding(16.dp)) }
                items(vm.salesmen, key = { it.id }) { s ->
                    ListRow(
                        title = s.name ?: "",
                        subtitle = listOfNotNull(s.phone, s.branch, s.username?.let { "signs in as $it" }).joinToString(" · "),
                        trailing = s.cashHeld ?: 0.0,
                        trailingLabel = "cash held",
                        onClick = { editing = s },
                        badge = if (s.isActive == false) "Inactive" else null,
                    )
                    Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The old count check is cleared and this salesman's handovers are loaded
                        // before the dialog opens, so a check made for another salesman cannot
                        // enable the take button.
                        OutlinedButton({ vm.resetCount(); vm.loadHandovers(s.id); cashOf = s }) { Text("Take cash") }
                    }
                }
                // An empty spacer keeps the last row clear of the floating button.
                item { Column(Modifier.padding(bottom = FAB_CLEARANCE)) {} }
            }
        }
    }
    // Add and edit share one dialog; `editing` is null when adding. Closing resets both flags.
    if (adding || editing != null) SalesmanDialog(vm, editing) { adding = false; editing = null }
    // Closing also clears the count check.
    cashOf?.let { s -> TakeCashDialog(vm, s) { vm.resetCount(); cashOf = null } }
}

@Composable
private fun SalesmanDialog(vm: FieldOfficeViewModel, s: FieldSalesmanDto?, close: () -> Unit) {
    var name by remember { mutableStateOf(s?.name ?: "") }
    var phone by remember { mutableStateOf(s?.phone ?: "") }
    var branch by remember { mutableStateOf(s?.branchId) }
    // A new salesman starts with login ticked. An existing one starts ticked only if they already
    // have a username.
    var login by remember { mutableStateOf(s == null || s.username != null) }
    var username by remember { mutableStateOf(s?.username ?: "") }
    // The password always starts empty. When editing, its label marks it as optional.
    var password by remember { mutableStateOf("") }
    // Only an explicit false counts as inactive; null starts as active.
    var active by remember { mutableStateOf(s?.isActive != false) }
    // Username and password stay in state even after the login tick is cleared, and they are
    // passed to `saveSalesman` alongside the `login` flag.
    GaldavioDialog(if (s == null) "Add salesman" else "Edit salesman", close, actions = {
        GaldavioDialogActions(close, "Save", { vm.saveSalesman(s, name, phone, branch, username, password, active, login, close) }, enabled = name.isNotBlank() && !vm.busy)
    }) {
        TextLine(name, { name = it }, "Name")
        TextLine(phone, { phone = it }, "Phone")
        SelectField("Branch", vm.branches.map { SelectOption(it.id, it.name) }, branch, { branch = it })
        Tick("Signs in on the phone", login) { login = it }
        if (login) {
            TextLine(username, { username = it }, "Username")
            TextLine(password, { password = it }, if (s == null) "Password" else "New password (optional)")
        }
        // The Active tick is offered only when editing.
        if (s != null) Tick("Active", active) { active = it }
        ErrorLine(vm.error)
    }
}

@Composable
private fun TakeCashDialog(vm: FieldOfficeViewModel, s: FieldSalesmanDto, close: () -> Unit) {
    var counted by remember { mutableStateOf("") }
    var notes by remember { mutableStateOf("") }
    val amount = counted.toDoubleOrNull()
    // Taking the cash needs a parsed amount and a non-null `vm.check`. Because every keystroke at
    // 457 clears the check, the count has to be checked again after any change.
    GaldavioDialog("Take cash from ${s.name ?: ""}", close, scrollable = true, actions = {
        GaldavioDialogActions(close, "Take the cash", { amount?.let { vm.takeCash(s, it, notes, close) } }, enabled = amount != null && vm.check != null && !vm.busy)
    }) {
        Figure("Cash held", rs(s.cashHeld))
        NumberField(counted, { counted = it; vm.resetCount() }, "Counted (₹)", Modifier.fillMaxWidth())
        OutlinedButton({ amount?.let { vm.checkCount(s, it) } }, enabled = amount != null && !vm.busy) { Text("Check the count") }
        vm.check?.let { c ->
            Figure("Expected", rs(c.expected))
            // A difference below −0.004 is drawn red; for example −0.01 is red, while −0.003 or
            // any positive value stays plain. A null difference counts as 0.
            Figure("Difference", rs(c.difference), emphasize = true, accent = if ((c.difference ?: 0.0) < -0.004) GaldavioColors.dangerRed else null)
        }
        TextLine(notes, { notes = it }, "Notes (optional)")
        ErrorLine(vm.error)
        // Earlier handovers are listed only when there are some, each dated by `shortDay` with the
        // receiver as footnote.
        if (vm.handovers.isNotEmpty()) {
            SectionLabel("Earlier handovers")
            vm.handovers.forEach { h -> Figure(shortDay(h.createdAt), rs(h.counted), foot = h.receivedBy) }
        }
    }
}

/** Shops the salesmen added: approve, reject or correct them. */
@Composable
fun FieldShopsScreen(onBack: () -> Unit, vm: FieldOfficeViewModel = viewModel()) {
    // Pending shops load once per entry.
    LaunchedEffect(Unit) { vm.loadPending() }
    OfficePage("New shops to approve", vm, onBack) {
        LazyColumn(Modifier.fillMaxSize()) {
            if (vm.pending.isEmpty() && !vm.loading) item { Text("No shops waiting.", color = GaldavioColors.textSecondary, modifier = Modifier.padding(16.dp)) }
            items(vm.pending, key = { it.id }) { s ->
                ListRow(
                    title = s.name ?: "",
                    subtitle = listOfNotNull(s.phone, shopMeta(s).takeIf { it.isNotBlank() }, s.addedBy?.let { "added by $it" }).joinToString(" · "),
                    onClick = { vm.startEdit(s) },
                    showDivider = false,
                )
                Row(Modifier.padding(horizontal = 16.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Approve and reject call the same method, told apart by the flag. All three
                    // buttons are disabled while busy.
                    OutlinedButton({ vm.approve(s, true) }, enabled = !vm.busy) { Text("Approve") }
                    OutlinedButton({ vm.approve(s, false) }, enabled = !vm.busy) { Text("Reject") }
                    OutlinedButton({ vm.startEdit(s) }, enabled = !vm.busy) { Text("Edit") }
                }
            }
        }
    }
    // The edit dialog is driven by `vm.editing`. The fields are remembered under `p.id`, so
    // opening another shop starts from that shop's values, and a null GSTIN becomes "".
    vm.editing?.let { p ->
        var name by remember(p.id) { mutableStateOf(p.name) }
        var phone by remember(p.id) { mutableStateOf(p.phone) }
        var address by remember(p.id) { mutableStateOf(p.address) }
        var city by remember(p.id) { mutableStateOf(p.city) }
        var gstin by remember(p.id) { mutableStateOf(p.gstin ?: "") }
        GaldavioDialog("Edit details", { vm.closeEdit() }, actions = {
            GaldavioDialogActions({ vm.closeEdit() }, "Save", {
                // All five fields are sent trimmed, and blank ones go as "". Save needs a
                // non-blank name.
                vm.saveEdit(mapOf("name" to name.trim(), "phone" to phone.trim(), "address" to address.trim(), "city" to city.trim(), "gstin" to gstin.trim()))
            }, enabled = name.isNotBlank() && !vm.busy)
        }) {
            TextLine(name, { name = it }, "Name")
            TextLine(phone, { phone = it }, "Phone")
            TextLine(address, { address = it }, "Address")
            TextLine(city, { city = it }, "City")
            TextLine(gstin, { gstin = it }, "GSTIN")
            ErrorLine(vm.error)
        }
    }
}

/** Visits of one day, of all salesmen or one. */
@Composable
fun FieldVisitsScreen(onBack: () -> Unit, vm: FieldOfficeViewModel = viewModel()) {
    // Salesmen are loaded once, only to build the filter chips.
    LaunchedEffect(Unit) { vm.loadSalesmen() }
    // Visits reload on entry and again whenever the day or the salesman filter changes.
    LaunchedEffect(vm.visitDay, vm.visitSalesman) { vm.loadVisits() }
    OfficePage("Field visits", vm, onBack) {
        Column(Modifier.pageInsets()) {
            DateField("Day", vm.visitDay, { vm.visitDay = it }, Modifier.fillMaxWidth())
        }
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // "All" is selected while `visitSalesman` is null, and tapping it sets the filter back
            // to null.
            FilterChip(vm.visitSalesman == null, { vm.visitSalesman = null }, { Text("All") })
            vm.salesmen.forEach { s -> FilterChip(vm.visitSalesman == s.id, { vm.visitSalesman = s.id }, { Text(s.name ?: "") }) }
        }
        LazyColumn(Modifier.fillMaxSize()) {
            if (vm.visits.isEmpty() && !vm.loading) item { Text("No visits on this day.", color = GaldavioColors.textSecondary, modifier = Modifier.padding(16.dp)) }
            // The badge prefers `outcomeLabel` over the raw outcome. Only "NO_ORDER" gets the
            // warning tone.
            items(vm.visits, key = { it.id }) { v ->
                ListRow(
                    title = v.party ?: "",
                    subtitle = listOfNotNull(v.salesman, shortTime(v.checkedInAt), v.orderNumber, v.receiptNumber, v.reasonLabel).joinToString(" · "),
                    trailing = v.receiptAmount,
                    onClick = {},
                    badge = v.outcomeLabel ?: v.outcome,
                    badgeTone = if (v.outcome == "NO_ORDER") StatusTone.Warn else StatusTone.Info,
                )
            }
        }
    }
}

/**
 * Weekday numbers 1 to 7 map to Mon through Sun. `getOrNull(it - 1)` drops anything out of range,
 * so weekdays [1, 3, 9] read "Mon, Wed", and null stops read "0 shops".
 */
private val WEEKDAYS = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")

/** Beats: the shops each salesman visits, on which weekdays. */
@Composable
fun FieldBeatsScreen(onBack: () -> Unit, vm: FieldOfficeViewModel = viewModel()) {
    // Salesmen are loaded here for the beat dialog's picker.
    LaunchedEffect(Unit) { vm.loadBeats(); vm.loadSalesmen() }
    var editing by remember { mutableStateOf<FieldBeatDto?>(null) }
    var adding by remember { mutableStateOf(false) }
    OfficePage("Beats", vm, onBack) {
        FabBox("Add beat", { adding = true }) {
            LazyColumn(Modifier.fillMaxSize()) {
                if (vm.beats.isEmpty() && !vm.loading) item { Text("No beats yet.", color = GaldavioColors.textSecondary, modifier = Modifier.padding(16.dp)) }
                items(vm.beats, key = { it.id }) { b ->
                    ListRow(
                        title = b.name ?: "",
                        subtitle = listOfNotNull(b.salesman, b.weekdays?.mapNotNull { WEEKDAYS.getOrNull(it - 1) }?.joinToString(", "), "${b.stops?.size ?: 0} shops").joinToString(" · "),
                        onClick = { editing = b },
                        badge = if (b.isActive == false) "Off" else null,
                    )
                }
                item { Column(Modifier.padding(bottom = FAB_CLEARANCE)) {} }
            }
        }
    }
    // Add and edit share one dialog; closing resets both flags.
    if (adding || editing != null) BeatDialog(vm, editing) { adding = false; editing = null }
}

@Composable
private fun BeatDialog(vm: FieldOfficeViewModel, b: FieldBeatDto?, close: () -> Unit) {
    val ctx = LocalContext.current
    // Customers come from the local party cache as a flow. The list starts empty until the first
    // emission, and the flow is made once per dialog.
    val parties by remember { PosDatabase.getDatabase(ctx).partyCacheDao().getAllPartiesFlow() }.collectAsState(initial = emptyList())
    var name by remember { mutableStateOf(b?.name ?: "") }
    var salesman by remember { mutableStateOf(b?.salesmanId) }
    // `toSet` and `+` keep insertion order, so `days.toList()` sends weekdays in the order they
    // were ticked: Fri then Mon gives [5, 1].
    var days by remember { mutableStateOf(b?.weekdays.orEmpty().toSet()) }
    // An ordered list of party ids. The toggle at 597 appends or removes, so tap order sets the
    // visiting order: pick A, B, drop A, pick A again gives [B, A].
    var shops by remember { mutableStateOf(b?.stops.orEmpty().map { it.partyId }) }
    var active by remember { mutableStateOf(b?.isActive != false) }
    GaldavioDialog(if (b == null) "Add beat" else "Edit beat", close, scrollable = true, actions = {
        Column {
            // Delete is offered only for an existing beat.
            if (b != null) OutlinedButton({ vm.deleteBeat(b, close) }, enabled = !vm.busy) { Text("Delete beat") }
            GaldavioDialogActions(close, "Save", {
                // Save needs a salesman; the button is disabled until one is picked, so the `let`
                // always has a value when it runs.
                salesman?.let { vm.saveBeat(b, name, it, days.toList(), shops, active, close) }
            }, enabled = name.isNotBlank() && salesman != null && !vm.busy)
        }
    }) {
        TextLine(name, { name = it }, "Beat name")
        SelectField("Salesman", vm.salesmen.map { SelectOption(it.id, it.name ?: "") }, salesman, { salesman = it })
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            WEEKDAYS.forEachIndexed { i, d ->
                FilterChip(i + 1 in days, { days = if (i + 1 in days) days - (i + 1) else days + (i + 1) }, { Text(d) })
            }
        }
        // The beat's current shops come first, so they stay selectable even if they are missing
        // from the cache or are not customers. Cached CUSTOMER parties not already listed follow
        // them.
        val known = b?.stops.orEmpty().map { SelectOption(it.partyId, it.name ?: "") }
        val options = known + parties.filter { it.partyType == "CUSTOMER" && known.none { k -> k.value == it.id } }.map { SelectOption(it.id, it.name) }
        MultiSelectField("Shops, in visiting order", options, shops.toSet(), { id -> shops = if (id in shops) shops - id else shops + id })
        // The Active tick is shown only for an existing beat.
        if (b != null) Tick("Active", active) { active = it }
        ErrorLine(vm.error)
    }
}
