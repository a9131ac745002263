/*
 * The deliveries host. A driver (isDriver) sees the trips given to them and works the open trip
 * sheet: load the van by scanning or ticking items, dispatch, record each stop, settle, and share
 * the papers. The office sees the same trips and sheets, and may also plan a new trip, edit or
 * cancel a trip still loading, and keep the drivers list (DeliveriesOffice.kt).
 */
package com.galdavio.pos.ui.deliveries

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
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
import androidx.compose.material3.Button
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galdavio.pos.data.remote.TripSheetDto
import com.galdavio.pos.data.remote.TripStopDto
import com.galdavio.pos.data.remote.TripStopRequest
import com.galdavio.pos.ui.components.EmptyHint
import com.galdavio.pos.ui.components.ErrorLine
import com.galdavio.pos.ui.components.Figure
import com.galdavio.pos.ui.components.GaldavioConfirmDialog
import com.galdavio.pos.ui.components.GaldavioDialog
import com.galdavio.pos.ui.components.GaldavioDialogActions
import com.galdavio.pos.ui.components.ListRow
import com.galdavio.pos.ui.components.NumberField
import com.galdavio.pos.ui.components.Panel
import com.galdavio.pos.ui.components.ScreenHeader
import com.galdavio.pos.ui.components.ScreenTabs
import com.galdavio.pos.ui.components.SectionLabel
import com.galdavio.pos.ui.components.SegmentedTabs
import com.galdavio.pos.ui.components.TextLine
import com.galdavio.pos.ui.components.ToastOn
import com.galdavio.pos.ui.components.pageInsets
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.scanner.HardwareScan
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.util.PosPermissions

@Composable
fun DeliveriesScreen(
    viewModel: DeliveriesViewModel = viewModel(),
    cashierRole: String = "",
    onSignOut: () -> Unit = {},
    modifier: Modifier = Modifier,
    isDriver: Boolean = false,
    onBack: () -> Unit = {},
) {
    // The rest of the screen uses this short alias for the view model.
    val vm = viewModel
    // Planning trips and keeping drivers is office work.
    val canPlan = !isDriver && PosPermissions.canRunBusiness(cashierRole)
    // Keyed on `vm.settled`, so `load()` runs once on entry and again each time the Active/Settled
    // tab flips at 176.
    LaunchedEffect(vm.settled) { vm.load() }
    // Shows `vm.message` as a toast, and the callback sets it back to null so the same message is
    // not shown again.
    ToastOn(vm.message) { vm.message = null }
    // Back is only taken over while a page or a sheet is open, and it clears the page before the
    // sheet, so from the drivers page back returns to the list or sheet underneath it.
    BackHandler(enabled = vm.page != null || vm.sheet != null) {
        if (vm.page != null) vm.setPage(null) else vm.open(null)
    }
    // `vm.sheet` is read once into a local so that the null check at 161 can smart-cast it; a
    // property of another class cannot be smart-cast.
    val sheet = vm.sheet
    Column(modifier.fillMaxSize()) {
        when {
            // The planning pages win over an open sheet, and they need `canPlan`, so a driver
            // whose page is somehow "new" or "drivers" still falls through to the sheet or the
            // list.
            canPlan && vm.page == "new" -> NewTripScreen(vm)
            canPlan && vm.page == "drivers" -> DriversScreen(vm)
            sheet != null -> TripSheetPage(vm, sheet, canPlan)
            else -> TripList(vm, isDriver, canPlan, onSignOut, onBack)
        }
    }
}

/**
 * The trip list with its header actions, tabs, error and one row per trip in `vm.trips`.
 */
@Composable
private fun TripList(vm: DeliveriesViewModel, isDriver: Boolean, canPlan: Boolean, onSignOut: () -> Unit, onBack: () -> Unit) {
    // Drivers get no back arrow (`showBack` is false) and see Sign out instead. Only planners get
    // the Drivers and New trip actions.
    ScreenHeader(if (isDriver) "My trips" else "Deliveries", onBack, loading = vm.loading, showBack = !isDriver, actions = {
        if (isDriver) TextButton(onClick = onSignOut) { Text("Sign out") }
        if (canPlan) {
            TextButton(onClick = { vm.setPage("drivers") }) { Text("Drivers") }
            TextButton(onClick = { vm.setPage("new") }) { Text("+ New trip") }
        }
    })
    // Tab index 1 means settled, and writing `vm.settled` is what triggers the reload at 151.
    ScreenTabs(listOf("Active", "Settled"), if (vm.settled) 1 else 0, onSelect = { vm.settled = it == 1 })
    LazyColumn(Modifier.fillMaxSize()) {
        item { Column(Modifier.pageInsets()) { ErrorLine(vm.error) } }
        // The empty hint is held back while loading, so it does not flash before the first trips
        // arrive.
        if (vm.trips.isEmpty() && !vm.loading) item {
            EmptyHint(if (vm.settled) "No settled trips" else "No trips out", if (canPlan) "Make a trip from the day's bills with + New trip." else "Trips given to you show here.")
        }
        // Rows are keyed by trip id. Blank parts of the title and meta are dropped before joining,
        // so a trip with number "T-7" and a blank route is titled just "T-7", and a null `bills`
        // becomes "" and is filtered out.
        items(vm.trips, key = { it.id }) { t ->
            ListRow(
                title = listOf(t.number, t.route).filter { it.isNotBlank() }.joinToString(" · "),
                meta = listOf(t.date, t.driver, t.vehicle, t.bills?.let { "$it bills" }.orEmpty()).filter { it.isNotBlank() }.joinToString(" · "),
                amount = t.amount?.let { rs(it) },
                onClick = { vm.open(t.id) },
                status = t.statusLabel.ifBlank { t.status },
            )
        }
    }
}

/**
 * One trip's sheet. While loading it shows pick-lists and dispatch, once out it shows stop
 * recording and settlement, and in any other status it shows a read-only money summary.
 */
@Composable
private fun TripSheetPage(vm: DeliveriesViewModel, s: TripSheetDto, canPlan: Boolean) {
    val context = LocalContext.current
    // The state below is remembered per composition of this page, so it is lost when the sheet is
    // closed.
    val t = s.trip
    var editing by remember { mutableStateOf(false) }
    var recording by remember { mutableStateOf<TripStopDto?>(null) }
    var cancelling by remember { mutableStateOf(false) }
    var code by remember { mutableStateOf("") }
    var cash by remember { mutableStateOf("") }
    // Only the exact status strings "LOADING" and "DISPATCHED" turn on the loading and out modes.
    // Any other status takes the read-only else branch at 259.
    val loading = t.status == "LOADING"
    val out = t.status == "DISPATCHED"

    // The back arrow first leaves bill editing and only then passes null to `vm.open`.
    ScreenHeader(
        t.number, { if (editing) editing = false else vm.open(null) }, loading = vm.loading, busy = vm.busy,
        subtitle = listOf(t.statusLabel.ifBlank { t.status }, t.route, t.driver).filter { it.isNotBlank() }.joinToString(" · "),
        actions = { TextButton(onClick = { vm.refresh() }) { Text("Refresh") } },
    )
    // While editing, the bills editor replaces the whole body. Returning early also skips the scan
    // handler and the stop and cancel dialogs below.
    if (editing) {
        TripBillsEditor(vm, s)
        return
    }
    // A wedge scanner picks onto the van while it is loading.
    HardwareScan.Handle(enabled = loading) { scanned -> vm.scan(scanned) {}; true }
    LazyColumn(Modifier.fillMaxSize().pageInsets(), contentPadding = PaddingValues(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { ErrorLine(vm.error) }
        item {
            Panel {
                Figure("Bills", "${s.totals.bills}")
                Figure("Value", rs(s.totals.amount))
                Figure("To collect", rs(s.totals.toCollect))
                Figure("Collected", rs(s.collected.total), bold = true)
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The loading sheet can be shared in any status. The trip sheet is the "dispatch"
                // kind while loading or out, and the "settlement" kind otherwise.
                OutlinedButton(onClick = { TripSheetPdf.share(context, s, "loading") }) { Text("Loading sheet") }
                OutlinedButton(onClick = { TripSheetPdf.share(context, s, if (loading || out) "dispatch" else "settlement") }) { Text("Trip sheet") }
            }
        }
        if (loading) {
            item { SectionLabel("Load the van: ${s.totals.itemsPicked} of ${s.totals.items} items picked") }
            item {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextLine(code, { code = it }, "Scan or type a code", Modifier.weight(1f))
                    // The field is cleared only when `scan` reports `ok`, so a code that was not
                    // accepted stays in place for correction.
                    Button(onClick = { vm.scan(code) { ok -> if (ok) code = "" } }, enabled = code.isNotBlank()) { Text("Pick") }
                }
            }
            // `scanNote` is a pair of text and success flag, shown green or red.
            vm.scanNote?.let { (note, ok) ->
                item { Text(note, color = if (ok) GaldavioColors.successGreen else GaldavioColors.dangerRed) }
            }
            // A tap loads the whole line, or empties a full one.
            items(s.items, key = { it.key }) { r ->
                ListRow(
                    title = r.item, meta = "${r.bills} bills",
                    amount = "${plain(r.picked)} / ${plain(r.quantity)} ${r.unit}",
                    onClick = { vm.setPicked(r.key, if (r.picked < r.quantity) r.quantity else 0.0) },
                )
            }
            // Edit bills and Cancel trip sit inside the loading branch, so they appear only for
            // planners and only before dispatch.
            if (canPlan) item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { editing = true }) { Text("Edit bills") }
                    OutlinedButton(onClick = { cancelling = true }) { Text("Cancel trip") }
                }
            }
            // Disabled while `vm.busy`, so a double tap cannot send two dispatches.
            item { Button(onClick = { vm.dispatch() }, enabled = !vm.busy, modifier = Modifier.fillMaxWidth()) { Text("Dispatch: out for delivery") } }
        } else {
            item { SectionLabel("Stops: ${s.totals.stopsRecorded} of ${s.totals.bills} recorded") }
            // Stops are keyed by `tripBillId` and numbered from 1. A row can be tapped only while
            // out, and tapping it sets `recording`, which opens `StopDialog` at 282.
            itemsIndexed(s.bills, key = { _, b -> b.tripBillId }) { i, b ->
                Column(Modifier.fillMaxWidth().clickable(enabled = out) { recording = b }.padding(vertical = 6.dp)) {
                    StopItemContent(b, i + 1, context).run { invoke() }
                }
            }
            // While out, the panel collects the cash handed over. The callback given to `settle`
            // empties the field when it is called.
            if (out) item {
                Panel {
                    Figure("Cash collected", rs(s.collected.cash))
                    NumberField(cash, { cash = it }, "Cash handed over", Modifier.fillMaxWidth())
                    Button(onClick = { vm.settle(cash) { cash = "" } }, enabled = !vm.busy, modifier = Modifier.fillMaxWidth()) { Text("Settle the trip") }
                }
            } else item {
                Panel {
                    // A null `cashHandedOver` shows as ₹0.
                    Figure("Cash handed over", rs(t.cashHandedOver ?: 0.0))
                    Figure("Cash short", rs(s.cashShort))
                    Figure("Credit given", rs(s.creditGiven))
                    Figure("Returned", rs(s.returnedValue))
                }
            }
        }
    }
    // `onDone` sets `recording` back to null, which removes the dialog.
    recording?.let { StopDialog(vm, it) { recording = null } }
    // Confirming closes the dialog before it calls `cancelTrip`.
    if (cancelling) GaldavioConfirmDialog(
        "Cancel ${t.number}?", "Its bills become free for another trip.",
        onDismiss = { cancelling = false }, onConfirm = { cancelling = false; vm.cancelTrip() }, confirmLabel = "Cancel trip",
    )
}

/**
 * Its order must match the tab labels at 301, because the selected tab index maps straight into
 * this list.
 */
private val OUTCOMES = listOf("DELIVERED", "PARTIAL", "RETURNED")

/** Records what happened at one stop and the money taken there. */
@Composable
private fun StopDialog(vm: DeliveriesViewModel, stop: TripStopDto, onDone: () -> Unit) {
    // Any outcome not in `OUTCOMES` starts as DELIVERED, so `indexOf` at 301 always finds a tab.
    var outcome by remember { mutableStateOf(stop.outcome.takeIf { it in OUTCOMES } ?: "DELIVERED") }
    // Zero amounts start as empty fields rather than "0". Blanks are turned back into "0" on save.
    var cash by remember { mutableStateOf(if (stop.cash > 0) plain(stop.cash) else "") }
    var upi by remember { mutableStateOf(if (stop.upi > 0) plain(stop.upi) else "") }
    var cheque by remember { mutableStateOf(if (stop.cheque > 0) plain(stop.cheque) else "") }
    var chequeNo by remember { mutableStateOf(stop.chequeNumber) }
    var note by remember { mutableStateOf(stop.note) }
    GaldavioDialog(title = stop.party, onDismiss = onDone, subtitle = "${stop.number} · collect ${rs(stop.due)}") {
        SegmentedTabs(listOf("Delivered", "Part delivered", "Returned"), OUTCOMES.indexOf(outcome), { outcome = OUTCOMES[it] })
        // A returned stop hides the money fields.
        if (outcome != "RETURNED") {
            NumberField(cash, { cash = it }, "Cash", Modifier.fillMaxWidth())
            NumberField(upi, { upi = it }, "UPI", Modifier.fillMaxWidth())
            NumberField(cheque, { cheque = it }, "Cheque", Modifier.fillMaxWidth())
            // The cheque number field appears only once a cheque amount has been typed.
            if (cheque.isNotBlank()) TextLine(chequeNo, { chequeNo = it }, "Cheque no.")
        }
        TextLine(note, { note = it }, "Note")
        ErrorLine(vm.error)
        // For RETURNED, the request sends "0" for all three amounts and an empty cheque number,
        // whatever was typed before switching. Otherwise blanks become "0": cash "500" with UPI
        // and cheque blank sends "500", "0", "0". `onDone` is handed to `record`.
        GaldavioDialogActions(
            onCancel = onDone,
            confirmLabel = "Save",
            onConfirm = {
                vm.record(stop, if (outcome == "RETURNED") TripStopRequest(outcome, "0", "0", "0", "", note.trim()) else TripStopRequest(outcome, cash.ifBlank { "0" }, upi.ifBlank { "0" }, cheque.ifBlank { "0" }, chequeNo.trim(), note.trim()), onDone)
            },
            confirmEnabled = !vm.busy,
        )
    }
}
