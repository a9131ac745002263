/*
 * Sends the picked bills to a trip over the API, either creating a trip dated today on the trimmed
 * route or appending their ids to the trip held in pick. The busy and error states report progress
 * and failure, and onResult receives a count message on success.
 */
package com.galdavio.pos.ui.sales

import androidx.compose.runtime.MutableState
import com.galdavio.pos.data.local.entities.InvoiceEntity
import com.galdavio.pos.data.remote.ApiService
import com.galdavio.pos.data.remote.CreateTripRequest
import com.galdavio.pos.data.remote.problem
import java.time.LocalDate
import kotlin.coroutines.cancellation.CancellationException

/**
 * Adds a group of bills to a trip: creates a new one, or appends to the open trip that was picked.
 */
internal suspend fun submitTripPick(
    bills: List<InvoiceEntity>,
    api: ApiService,
    branchId: String,
    onResult: (String) -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    pick: MutableState<String>,
    route: MutableState<String>,
) {
    // Busy is cleared on every exit path, and error is reset so an earlier message doesn't linger.
    busy.value = true
    error.value = null
    val ids = bills.map { it.id }
    try {
        // "new" is a sentinel; any other pick value is sent as the trip id.
        if (pick.value == "new") {
            val body = CreateTripRequest(
                branchId,
                LocalDate.now().toString(),
                route.value.trim(),
                "",
                "",
                null,
                ids,
            )
            val resp = api.createTrip(body)
            val sheet = resp.body()
            if (resp.isSuccessful && sheet != null) {
                // The count is pluralised: 1 gives "1 bill", 3 gives "3 bills".
                onResult("${ids.size} bill${if (ids.size == 1) "" else "s"} on ${sheet.trip.number}. Open Deliveries to load it.")
            } else {
                // A success status with an empty body also lands here.
                error.value = problem(resp)
            }
        } else {
            val resp = api.addTripBills(
                pick.value,
                mapOf("invoice_ids" to ids),
            )
            val sheet = resp.body()
            if (resp.isSuccessful && sheet != null) {
                onResult("${ids.size} bill${if (ids.size == 1) "" else "s"} on ${sheet.trip.number}. Open Deliveries to load it.")
            } else {
                error.value = problem(resp)
            }
        }
    } catch (e: CancellationException) {
        // Rethrowing keeps coroutine cancellation working; otherwise the generic catch below would
        // swallow it.
        busy.value = false
        throw e
    } catch (e: Exception) {
        // Any other exception shows this one fixed message.
        error.value = "Can't reach the server."
    }
    busy.value = false
}
