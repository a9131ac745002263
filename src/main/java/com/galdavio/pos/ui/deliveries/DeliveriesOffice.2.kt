/*
 * Helpers for a trip-creation form whose fields live in Compose state holders. Choosing a driver
 * may prefill the vehicle, and submission reads every field and sends a CreateTripRequest to the
 * view model. Both share the driver id and vehicle states.
 */
package com.galdavio.pos.ui.deliveries

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.galdavio.pos.data.remote.CreateTripRequest
import com.galdavio.pos.data.remote.DriverDto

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
            branch = branch,
            tripDate = date,
            routeName = route.trim(),
            vehicle = vehicle.trim(),
            salesman = salesman.trim(),
            driverId = driverId,
            invoices = picked,
        )
    )
}
