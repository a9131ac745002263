/*
 * Renders a Compose form for making a delivery trip from chosen bills. NewTripScreen keeps every
 * field in remembered local state and loads drivers and branches from DeliveriesViewModel when it
 * first appears. The selected branch feeds BillPicker, and the bills it returns go with the other
 * fields to vm.createTrip. Error text, the busy flag and back navigation all come from the view
 * model. While addingDriver is set, DriverDialog shows over the form.
 */
package com.galdavio.pos.ui.deliveries

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.data.remote.CreateTripRequest
import com.galdavio.pos.data.remote.DriverDto
import com.galdavio.pos.data.remote.TripSheetDto
import com.galdavio.pos.data.remote.TripStopDto
import com.galdavio.pos.data.store.DeviceBranch
import com.galdavio.pos.ui.accounts.AccountDates
import com.galdavio.pos.ui.components.DateField
import com.galdavio.pos.ui.components.ErrorLine
import com.galdavio.pos.ui.components.GaldavioDialog
import com.galdavio.pos.ui.components.GaldavioDialogActions
import com.galdavio.pos.ui.components.ScreenHeader
import com.galdavio.pos.ui.components.SelectField
import com.galdavio.pos.ui.components.SelectOption
import com.galdavio.pos.ui.components.TextLine
import com.galdavio.pos.ui.components.pageInsets
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.ui.theme.GaldavioColors.Muted
import com.galdavio.pos.util.formatIndianCurrencyDecimal
import kotlinx.coroutines.launch

/** Formats an amount with the Indian currency formatter. */
internal fun rs(v: Double): String = formatIndianCurrencyDecimal(v)

// ─────────────────────────── 1. NEW TRIP ───────────────────────────

@Composable
fun NewTripScreen(vm: DeliveriesViewModel) {
    // The Unit key runs both loads once when the screen enters composition, not again on each
    // recomposition.
    LaunchedEffect(Unit) { vm.loadDrivers(); vm.loadBranches() }

    var date by remember { mutableStateOf(AccountDates.today()) }
    var route by remember { mutableStateOf("") }
    var vehicle by remember { mutableStateOf("") }
    var salesman by remember { mutableStateOf("") }
    var driverId by remember { mutableStateOf<String?>(null) }
    // Starts from the device's branch. When that is unset, orEmpty leaves a blank value that the
    // effect below may fill, and canCreate stays false until then.
    var branchId by remember { mutableStateOf(DeviceBranch.id.orEmpty()) }
    var picked by remember { mutableStateOf<List<String>>(emptyList()) }
    var addingDriver by remember { mutableStateOf(false) }

    // Preselect the first branch when none is set yet.
    LaunchedEffect(vm.branches) {
        // This reruns whenever vm.branches changes, so a list that arrives after loading still
        // fills the field. An empty list leaves branchId blank.
        if (branchId.isBlank()) branchId = vm.branches.firstOrNull()?.id.orEmpty()
    }

    ScreenHeader("New delivery trip", onBack = { vm.setPage(null) }, busy = vm.busy)
    Column(Modifier.fillMaxSize().pageInsets().padding(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        ErrorLine(vm.error)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            DateField("Date", date, { date = it }, Modifier.weight(1f))
            TextLine(route, { route = it }, "Route / beat", modifier = Modifier.weight(1f))
        }
        // Inactive drivers are left out. The leading null option lets a trip be made with no
        // driver. Each option's subtitle is "Uses the app" when the driver has a username, and
        // otherwise the driver's vehicle.
        val srcDrivers = vm.drivers.filter { it.isActive }
        val drivers = listOf(SelectOption<String?>(null, "No driver")) +
            srcDrivers.map { d -> SelectOption<String?>(d.id, d.name, if (d.username != null) "Uses the app" else d.vehicle) }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SelectField("Driver", drivers, driverId, { id ->
                driverId = id
                // The vehicle field is overwritten only when the chosen driver has a non-null
                // vehicle. Choosing "No driver" finds no match, so the typed value stays.
                srcDrivers.firstOrNull { it.id == id }?.vehicle?.let { vehicle = it }
            }, Modifier.weight(1f))
            TextButton(onClick = { addingDriver = true }) { Text("Add driver") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextLine(vehicle, { vehicle = it }, "Vehicle", modifier = Modifier.weight(1f))
            TextLine(salesman, { salesman = it }, "Salesman", modifier = Modifier.weight(1f))
        }
        // The branch picker only shows when there is more than one branch.
        if (vm.branches.size > 1) {
            // Changing branch clears the picked bills, because BillPicker lists bills for the
            // given branchId.
            SelectField("Branch", vm.branches.map { SelectOption(it.id, it.name) }, branchId, { b ->
                branchId = b; picked = emptyList()
            }, Modifier.fillMaxWidth())
        }
        BillPicker(vm, branchId, picked, { picked = it }, Modifier.weight(1f))
        // Creating needs at least one bill and a non-blank branch, and busy blocks repeat taps.
        // For example, 1 bill gives the label "with 1 bill" and 3 give "with 3 bills".
        val canCreate = !vm.busy && picked.isNotEmpty() && branchId.isNotBlank()
        Button(
            onClick = { vm.createTrip(CreateTripRequest(branchId, date, route.trim(), vehicle.trim(), salesman.trim(), driverId, picked)) },
            enabled = canCreate,
            modifier = Modifier.fillMaxWidth().height(50.dp),
        ) { Text("Make the trip with ${picked.size} bill${if (picked.size == 1) "" else "s"}", fontSize = 16.sp) }
    }

    // The dismiss callback resets addingDriver, which removes the dialog on the next
    // recomposition.
    if (addingDriver) DriverDialog(vm, null, { addingDriver = false })
}

/*
 * Helpers for a trip-creation form whose fields live in Compose state holders. Choosing a driver
 * may prefill the vehicle, and submission reads every field and sends a CreateTripRequest to the
 * view model. Both share the driver id and vehicle states.
 */
// Stores the chosen driver and, when the vehicle field is still blank, fills it from that driver.
private fun onDriverSelected(
    drivers: List<DriverDto>,
    driverIdState: MutableState<String>,
    vehicleState: MutableState<String>,
    id: String,
) {
    // Delegating to the passed-in states makes these assignments write straight back to the
    // caller's state.
    var driverId by driverIdState
    var vehicle by vehicleState
    driverId = id
    val d = drivers.firstOrNull { it.id == id }
    // An unknown id still stores the id, and text the user already typed is kept.
    if (d != null && vehicle.isBlank()) vehicle = d.vehicle
}

private fun submitNewTrip(
    vm: DeliveriesViewModel,
    branchState: MutableState<String>,
    dateState: MutableState<String>,
    routeState: MutableState<String>,
    vehicleState: MutableState<String>,
    salesmanState: MutableState<String>,
    driverIdState: MutableState<String>,
    pickedState: MutableState<List<String>>,
) {
    val branch by branchState
    val date by dateState
    val route by routeState
    val vehicle by vehicleState
    val salesman by salesmanState
    val driverId by driverIdState
    val picked by pickedState
    // Only route, vehicle and salesman are trimmed; the picked ids become the invoice list.
    vm.createTrip(
        CreateTripRequest(
            branchId = branch,
            date = date,
            route = route.trim(),
            vehicle = vehicle.trim(),
            salesman = salesman.trim(),
            driverId = driverId,
            invoiceIds = picked,
        )
    )
}

/*
 * Lets the user tick delivery bills for a branch and date range, in the order a vehicle will reach
 * them. The date range and search text are local state. The candidate list lives in the view model
 * and is reloaded whenever the branch or a date changes, then filtered here on every
 * recomposition. The ordered selection is never stored here: each change goes out through
 * onPicked, and the caller must pass the new list back as picked.
 */
@Composable
fun BillPicker(
    vm: DeliveriesViewModel,
    branch: String,
    picked: List<String>,
    onPicked: (List<String>) -> Unit,
    modifier: Modifier = Modifier,
    exclude: Set<String> = emptySet(),
) {
    // Both dates start at today, so the first load covers a single day.
    var from by remember { mutableStateOf(AccountDates.today()) }
    var to by remember { mutableStateOf(AccountDates.today()) }
    var query by remember { mutableStateOf("") }

    // The effect restarts whenever branch, from or to changes. With a blank branch no load is
    // started, so whatever candidates the view model already holds stay listed.
    LaunchedEffect(branch, from, to) {
        if (branch.isNotBlank()) vm.loadCandidates(branch, from, to)
    }
    val rows =
        vm.candidates.filter {
            // Matching is case-insensitive against party, area and number joined by spaces: party
            // "Acme", area "North", number "45" gives "Acme North 45", which the query "north 4"
            // matches.
            it.invoiceId !in exclude &&
            (query.isBlank() || "${it.party} ${it.area} ${it.number}".contains(query, ignoreCase = true))
        }

    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            DateField("Bills from", from, { from = it }, Modifier.weight(1f))
            DateField("to", to, { to = it }, Modifier.weight(1f))
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextLine(query, { query = it }, "Find a customer, area or bill", modifier = Modifier.weight(1f))
            // Appends every listed bill that is not ticked yet, keeping the existing order.
            TextButton(onClick = { onPicked(picked + rows.map { it.invoiceId }.filter { it !in picked }) }) {
                Text("Tick all")
            }
        }
        Text(
            "${picked.size} ticked · tick in the order the vehicle reaches them",
            color = GaldavioColors.textTertiary,
            fontSize = 12.sp,
        )
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Keys come from invoiceId, so ids must be unique within rows or the list cannot build
            // its items.
            items(rows, key = { it.invoiceId }) { row ->
                val index = picked.indexOf(row.invoiceId)
                Row(
                    Modifier.fillMaxWidth().clickable {
                        onPicked(
                            if (index >= 0) {
                                // Unticking removes only that position, and later stops move up
                                // one: with [A, B, C], tapping B gives [A, C] and C now shows 2.
                                picked.filterIndexed { i, _ -> i != index }
                            } else {
                                // A new tick always goes to the end, so it becomes the last stop.
                                picked + row.invoiceId
                            },
                        )
                    }.padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        if (index >= 0) "${index + 1}" else "",
                        color = GaldavioColors.primaryBlue,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.width(28.dp),
                    )
                    Column(Modifier.weight(1f)) {
                        Text(row.party, color = GaldavioColors.textPrimary)
                        Text(
                            "${row.area.ifBlank { "—" }} · #${row.number}",
                            color = GaldavioColors.textTertiary,
                            fontSize = 12.sp,
                        )
                    }
                    Text(rs(row.amount), color = GaldavioColors.textPrimary, textAlign = TextAlign.End)
                }
            }
            // This appears whenever the filtered list is empty, whether there were no candidates,
            // all were excluded or none matched the query.
            if (rows.isEmpty()) item {
                Text(
                    "No bills in this range.",
                    color = GaldavioColors.textTertiary,
                    modifier = Modifier.padding(vertical = 8.dp),
                )
            }
        }
    }
}

/*
 * Edits a trip's stop list in one of two modes, switched by local state: a scrollable list of
 * stops with reorder and remove controls, or a bill picker for adding more bills from the trip's
 * branch. Both modes send their changes through the view model's tripBillsChange or through
 * moveTripBill, and the screen redraws from the TripSheetDto it is given.
 */
/** Edit the stops of a trip: drop or reorder bills, or add more from the branch. */
@Composable
fun TripBillsEditor(vm: DeliveriesViewModel, s: TripSheetDto) {
    // The adding flag selects the mode. The more list holds the invoice ids picked so far and is
    // cleared on both Add and Cancel, so the picker always reopens empty.
    val adding = remember { mutableStateOf(false) }
    val more = remember { mutableStateOf(emptyList<String>()) }
    // Invoice ids in the current stop order, rebuilt from s on every recomposition. They serve as
    // the picker's exclude set and as the base list for appending and moving.
    val order = s.bills.map { it.invoiceId }

    Column(pageInsets(Modifier.fillMaxSize()).padding(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        ErrorLine(vm.error)
        if (adding.value) {
            // Passing the current ids as exclude keeps bills already on the trip out of the
            // picker's choices.
            BillPicker(vm, s.trip.branchId, more.value, { more.value = it }, Modifier.weight(1f), exclude = order.toSet())
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Enabled only when at least one bill is picked and the view model is not busy.
                // The label is singular for one pick, for example "Add 1 bill", and plural
                // otherwise, for example "Add 3 bills".
                Button(
                    onClick = {
                        // Append the picked bills to the current stop order, then leave the picker
                        vm.tripBillsChange { order + more.value }
                        adding.value = false
                        more.value = emptyList()
                    },
                    enabled = more.value.isNotEmpty() && !vm.busy,
                ) { Text("Add ${more.value.size} bill${if (more.value.size == 1) "" else "s"}") }
                // Cancel leaves the picker and drops the picks without calling the view model.
                TextButton(onClick = { adding.value = false; more.value = emptyList() }) { Text("Cancel") }
            }
        } else {
            LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Keying rows by tripBillId keeps each row's identity when the order changes. The
                // index i is the row's position, which BillRow uses to move or remove it.
                itemsIndexed(s.bills, key = { _, b -> b.tripBillId }) { i, b -> BillRow(vm, b, order, i, s) }
            }
            OutlinedButton(
                onClick = { adding.value = true },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Add bills") }
        }
    }
}

/**
 * Shows one stop with its invoice number, customer, address and open balance, plus controls to
 * move or remove that stop.
 */
@Composable
private fun BillRow(vm: DeliveriesViewModel, b: TripStopDto, order: List<String>, i: Int, s: TripSheetDto) {
    Row(
        Modifier.fillMaxWidth().border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(6.dp)).padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f)) {
            Text("#${b.number}  ·  ${b.party}", fontWeight = FontWeight.SemiBold)
            // When the address is blank, the stop's status is shown in its place.
            Text(b.address.ifBlank { b.outcome }, style = MaterialTheme.typography.bodySmall.copy(color = MaterialTheme.colorScheme.onSurfaceVariant))
        }
        Text(rs(b.due), style = MaterialTheme.typography.bodySmall)
        // Up passes -1 and down passes +1 as the direction, together with the row's index into
        // order.
        ReorderArrows(onUp = { moveTripBill(vm, order, i, -1, s) }, onDown = { moveTripBill(vm, order, i, +1, s) })
        // Removes the entry at index i from the list given to the lambda. The button is disabled
        // while only one bill remains, so it cannot empty the trip.
        IconButton(onClick = { vm.tripBillsChange { it.filterIndexed { idx, _ -> idx != i } } }, enabled = s.bills.size > 1) {
            Icon(Icons.Filled.Close, contentDescription = "Remove", tint = MaterialTheme.colorScheme.error, modifier = Modifier.size(18.dp))
        }
    }
}

/*
 * The list of drivers with add and edit dialogs. The drivers screen loads drivers once on entry
 * and keeps the open dialog in local state, which the dialog's close callback clears.
 */
/** Up and down buttons of a stop row. */
@Composable
private fun ReorderArrows(onUp: () -> Unit, onDown: () -> Unit) {
    TextButton(onClick = onUp) { Text("↑", fontSize = 18.sp) }
    TextButton(onClick = onDown) { Text("↓", fontSize = 18.sp) }
}

/** Moves the bill at [i] by [d] places (clamped to the list) and saves the new order of [s]. */
private fun moveTripBill(vm: DeliveriesViewModel, order: List<String>, i: Int, d: Int, s: TripSheetDto) {
    val o = order.toMutableList()
    val x = o.removeAt(i)
    o.add((i + d).coerceIn(0, o.size), x)
    vm.setBills(o)
}

/** One driver: name, then phone, vehicle and whether they use the app or have left. */
@Composable
private fun DriverRow(d: DriverDto, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(GaldavioColors.surface).clickable(onClick = onClick).padding(12.dp)) {
        Text(d.name, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(
            listOf(d.phone, d.vehicle, if (!d.isActive) "Has left" else if (d.username != null) "Uses the app" else "")
                .filter { it.isNotBlank() }.joinToString(" · "),
            color = Muted, fontSize = 12.sp,
        )
    }
}

// --- Drivers ---------------------------------------------------------------

@Composable
fun DriversScreen(vm: DeliveriesViewModel) {
    // Keyed on Unit, so the load runs once each time the screen enters composition.
    LaunchedEffect(Unit) { vm.loadDrivers() }
    var editing by remember { mutableStateOf<DriverDto?>(null) }
    var adding by remember { mutableStateOf(false) }
    ScreenHeader("Drivers", { vm.setPage(null) }, vm.busy, action = {
        TextButton(onClick = { adding = true }) { Text("+ New") }
    })
    LazyColumn(pageInsets(Modifier.fillMaxSize()).padding(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Text(
                "Drivers tagged here can be picked for delivery trips. Manage them from the Office app.",
                color = Muted, style = MaterialTheme.typography.bodyMedium,
            )
        }
        // Tapping a row opens the edit dialog for that driver.
        items(vm.drivers, key = { it.id }) { d -> DriverRow(d) { editing = d } }
        if (vm.drivers.isEmpty()) {
            // Shown below the intro text only when the loaded list is empty.
            item { Text("No drivers yet. Tap + New.", color = Muted) }
        }
    }
    // A null driver opens the dialog for a new driver; each dialog closes by resetting its own
    // state.
    if (adding) DriverDialog(vm, null) { adding = false }
    editing?.let { d -> DriverDialog(vm, d) { editing = null } }
}

/*
 * Shows a dialog that creates a delivery driver or edits an existing one. Each field is held in
 * remembered state seeded from the DTO, so edits stay local until Save. Save gathers the trimmed
 * fields into a map, adds or withholds the app-login keys depending on the switch and any existing
 * account, and sends it through the view model's create or update call in a coroutine. A
 * successful result closes the dialog; a failure keeps it open and shows the error message.
 */
// Dialog that creates a driver (d == null) or edits an existing one.
@Composable
fun DriverDialog(vm: DeliveriesViewModel, d: DriverDto?, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf(d?.name ?: "") }
    var phone by remember { mutableStateOf(d?.phone ?: "") }
    var vehicle by remember { mutableStateOf(d?.vehicle ?: "") }
    var licence by remember { mutableStateOf(d?.licenceNumber ?: "") }
    // The app switch starts on only for a driver who already has a username.
    var app by remember { mutableStateOf(d?.username != null) }
    var username by remember { mutableStateOf(d?.username ?: "") }
    // The password always starts empty, so an existing password is never shown.
    var password by remember { mutableStateOf("") }
    // Starts checked only for an existing driver whose isActive is false; a null isActive counts
    // as still active.
    var left by remember { mutableStateOf(d != null && d.isActive == false) }
    var error by remember { mutableStateOf<String?>(null) }

    // The title uses the stored name, so it does not follow edits to the name field.
    GaldavioDialog(title = d?.name ?: "New driver", onDismiss = onDone, width = 520.dp) {
        TextLine(name, { name = it }, "Name")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            TextLine(phone, { phone = it }, "Phone", Modifier.weight(1f))
            TextLine(vehicle, { vehicle = it }, "Usual vehicle", Modifier.weight(1f))
        }
        TextLine(licence, { licence = it }, "Driving licence no.")

        Row(verticalAlignment = Alignment.CenterVertically) {
            Switch(checked = app, onCheckedChange = { app = it })
            Text("Uses the Galdavio app on their phone", Modifier.padding(start = 8.dp), fontSize = 14.sp)
        }
        if (app) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The username is trimmed on every keystroke, so it can hold no leading or
                // trailing spaces.
                TextLine(username, { username = it.trim() }, "Username", Modifier.weight(1f))
                TextLine(
                    password, { password = it },
                    if (d?.username != null) "New password (to reset)" else "Password",
                    Modifier.weight(1f)
                )
            }
        }

        // Only existing drivers get this checkbox, so a new driver is always sent with is_active
        // true.
        if (d != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = left, onCheckedChange = { left = it })
                Text("Has left (also stops the app)", fontSize = 14.sp)
            }
        }

        // Holds the message from the most recent failed save.
        error?.let { Text(it, color = GaldavioColors.dangerRed, fontSize = 13.sp) }

        GaldavioDialogActions(
            onCancel = onDone,
            confirmLabel = "Save",
            onConfirm = {
                val body = mutableMapOf<String, Any?>(
                    "name" to name.trim(),
                    "phone" to phone.trim(),
                    "vehicle" to vehicle.trim(),
                    "licence_number" to licence.trim(),
                    "is_active" to !left,
                )
                if (app) {
                    // credentials go out for a driver without an account yet,
                    // or when a new password was typed in
                    if (!password.isBlank() || d?.username == null) {
                        // For example, with the switch on, a driver who has an account and a blank
                        // password gets only a changed username sent. A new driver with the switch
                        // on always gets both keys.
                        body["username"] = username
                        body["password"] = password
                    } else if (username != d?.username) {
                        body["username"] = username
                    }
                } else if (d?.username != null) {
                    // Sent only when the switch was turned off for a driver who had an account. If
                    // there was never an account, the body carries no app key.
                    body["app"] = false
                }
                scope.launch {
                    val r = vm.saveDriver(d?.id, body)
                    // onDone runs only on success; a failure leaves the dialog open with the
                    // message shown.
                    if (r == null) onDone() else error = r
                }
            },
            confirmEnabled = !name.isBlank(),
        )
    }
}
