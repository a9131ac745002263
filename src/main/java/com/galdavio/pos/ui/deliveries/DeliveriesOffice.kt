/*
 * Renders a Compose form for making a delivery trip from chosen bills. NewTripScreen keeps every
 * field in remembered local state and loads drivers and branches from DeliveriesViewModel when it
 * first appears. The selected branch feeds BillPicker, and the bills it returns go with the other
 * fields to vm.createTrip. Error text, the busy flag and back navigation all come from the view
 * model. While addingDriver is set, DriverDialog shows over the form.
 */
package com.galdavio.pos.ui.deliveries

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galdavio.pos.data.store.DeviceBranch
import com.galdavio.pos.ui.accounts.AccountDates
import com.galdavio.pos.ui.components.DateField
import com.galdavio.pos.ui.components.ErrorLine
import com.galdavio.pos.ui.components.ScreenHeader
import com.galdavio.pos.ui.components.SelectField
import com.galdavio.pos.ui.components.SelectOption
import com.galdavio.pos.ui.components.TextLine
import com.galdavio.pos.ui.components.pageInsets
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.util.formatIndianCurrencyDecimal

/** Formats an amount with the Indian currency formatter. */
private fun rs(v: Double): String = formatIndianCurrencyDecimal(v)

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
            onClick = { vm.createTrip(branchId, date, route, vehicle, salesman, driverId, picked) },
            enabled = canCreate,
            modifier = Modifier.fillMaxWidth().height(50.dp),
        ) { Text("Make the trip with ${picked.size} bill${if (picked.size == 1) "" else "s"}", fontSize = 16.sp) }
    }

    // The dismiss callback resets addingDriver, which removes the dialog on the next
    // recomposition.
    if (addingDriver) DriverDialog(vm, null, { addingDriver = false })
}
