/*
 * Holds the delivery screen's Compose state and talks to the API for trips, their sheets, drivers,
 * branches and candidate bills. Most trip actions go through call, which replaces sheet with the
 * server's reply or sets error. Those actions need an open sheet and do nothing without one.
 * loading marks list and sheet fetches; busy marks dispatch, stop recording, settling, creating,
 * bill changes and cancelling. The top-level plain function formats quantities for scan notes and
 * pick requests.
 */
package com.galdavio.pos.ui.deliveries

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.BranchDto
import com.galdavio.pos.data.remote.CreateTripRequest
import com.galdavio.pos.data.remote.DriverDto
import com.galdavio.pos.data.remote.TripCandidateDto
import com.galdavio.pos.data.remote.TripDto
import com.galdavio.pos.data.remote.TripPickRequest
import com.galdavio.pos.data.remote.TripSettleRequest
import com.galdavio.pos.data.remote.TripSheetDto
import com.galdavio.pos.data.remote.TripStopDto
import com.galdavio.pos.data.remote.TripStopRequest
import com.galdavio.pos.data.remote.problem
import kotlinx.coroutines.launch
import retrofit2.Response
import java.util.Locale

/**
 * Delivery trips: the trip list, the open trip sheet and its actions, drivers, and building
 * new trips.
 */
class DeliveriesViewModel : ViewModel() {

    private val api = ApiClient.service

    var trips by mutableStateOf<List<TripDto>>(emptyList())
        private set
    /** false = active trips (loading / out); true = settled history. */
    var settled by mutableStateOf(false)
    /** The open trip sheet, when one is selected. */
    var sheet by mutableStateOf<TripSheetDto?>(null)
        private set
    var loading by mutableStateOf(false)
        private set
    var busy by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
    var message by mutableStateOf<String?>(null)
    /** Last scan result: its text and whether the pick succeeded. */
    var scanNote by mutableStateOf<Pair<String, Boolean>?>(null)
    /**
     * Null shows the trip list. The setter stays public, so the explicit setPage function needs
     * its own JVM name to avoid clashing with the property's generated setter.
     */
    var page by mutableStateOf<String?>(null)

    /** Opens an office page ("new" trip, "drivers"); null goes back to the trips. */
    @JvmName("putPage")
    fun setPage(p: String?) { page = p }

    var drivers by mutableStateOf<List<DriverDto>>(emptyList())
        private set
    var branches by mutableStateOf<List<BranchDto>>(emptyList())
        private set
    /** Candidate bills for a new trip. */
    var candidates by mutableStateOf<List<TripCandidateDto>>(emptyList())
        private set

    /** Active trips unless [settled] is set. */
    fun load() = viewModelScope.launch {
        loading = true
        error = null
        try {
            // A null status filter asks for the server's default list; only the settled view asks
            // for "SETTLED".
            val res = api.getTrips(if (settled) "SETTLED" else null)
            if (res.isSuccessful) {
                // The active view keeps only trips that are loading or dispatched.
                trips = res.body().orEmpty().filter {
                    // In the settled view the check short-circuits, so every returned trip is
                    // kept.
                    settled || it.status in setOf("LOADING", "DISPATCHED")
                }
            } else error = res.problem()
        } catch (e: Exception) {
            error = "Can't reach the server."
        } finally {
            loading = false
        }
    }

    fun open(id: String?) {
        // Closing the sheet also drops the last scan note and reloads the list, which may have
        // changed while the sheet was open.
        if (id == null) {
            sheet = null
            scanNote = null
            load()
            return
        }
        viewModelScope.launch {
            loading = true
            error = null
            // Success replaces sheet and failure sets error; either way loading is cleared
            // afterwards, because call catches exceptions.
            call { api.getTrip(id) }
            loading = false
        }
    }

    /**
     * Re-fetches the open sheet by its trip id; it returns null and does nothing when no sheet is
     * open.
     */
    fun refresh() = sheet?.let { open(it.trip.id) }

    /**
     * Returns true only for a successful reply with a body. Mutating actions use the result to
     * decide whether to show a message or run their callback.
     */
    private suspend fun call(block: suspend () -> Response<TripSheetDto>): Boolean {
        return try {
            val res = block()
            val body = res.body()
            if (res.isSuccessful && body != null) {
                sheet = body
                true
            } else {
                error = res.problem()
                false
            }
        } catch (e: Exception) {
            error = "Can't reach the server."
            false
        }
    }

    /**
     * Picks a scanned code onto the open trip sheet and notes the first item whose picked
     * amount changed.
     */
    fun scan(code: String, onResult: (Boolean) -> Unit) {
        val s = sheet ?: return
        viewModelScope.launch {
            try {
                val res = api.pickTripItem(s.trip.id, TripPickRequest(code = code.trim()))
                val body = res.body()
                if (res.isSuccessful && body != null) {
                    // The picked amounts come from the sheet captured before the request, so the
                    // comparison is against the state before this scan.
                    val before = s.items.associate { it.key to it.picked }
                    // A key missing before counts as 0.0. For example, an item going from 2.0 to
                    // 3.0 of 10 "kg" gives the note "Item: 3 of 10 kg", with the item's name
                    // first. If nothing changed, the note is just "Picked".
                    val line = body.items.firstOrNull { (before[it.key] ?: 0.0) != it.picked }
                    sheet = body
                    scanNote = (line?.let { "${it.item}: ${plain(it.picked)} of ${plain(it.quantity)} ${it.unit}" }
                        ?: "Picked") to true
                    onResult(true)
                } else {
                    scanNote = res.problem() to false
                    onResult(false)
                }
            } catch (e: Exception) {
                scanNote = "Can't reach the server." to false
                onResult(false)
            }
        }
    }

    /**
     * Sets a line's picked amount directly, formatted by plain (2.5 goes as "2.5", 3.0 as "3"). It
     * sets no busy flag, and failures only set error.
     */
    fun setPicked(key: String, quantity: Double) = sheet?.let { s ->
        viewModelScope.launch { call { api.pickTripItem(s.trip.id, TripPickRequest(key, plain(quantity))) } }
    }

    fun dispatch() = sheet?.let { s ->
        viewModelScope.launch {
            busy = true
            // The trip number comes from the sheet captured before the call.
            if (call { api.dispatchTrip(s.trip.id) }) message = "${s.trip.number} is out for delivery."
            busy = false
        }
    }

    fun record(stop: TripStopDto, req: TripStopRequest, onDone: () -> Unit) = sheet?.let { s ->
        viewModelScope.launch {
            busy = true
            error = null
            // The stop is addressed by its tripBillId within the open trip. onDone runs only on
            // success, so a form stays open after a failure.
            if (call { api.recordTripStop(s.trip.id, stop.tripBillId, req) }) {
                message = "${stop.party}: saved."
                onDone()
            }
            busy = false
        }
    }

    fun settle(cashHandedOver: String, onDone: () -> Unit) = sheet?.let { s ->
        viewModelScope.launch {
            busy = true
            error = null
            // A blank cash amount is sent as "0".
            if (call { api.settleTrip(s.trip.id, TripSettleRequest(cashHandedOver.ifBlank { "0" })) }) {
                message = "${s.trip.number} settled."
                onDone()
            }
            busy = false
        }
    }

    fun loadDrivers() = viewModelScope.launch {
        try {
            // A reply without a body leaves the current drivers list unchanged and reports
            // nothing.
            api.getDrivers().body()?.let { drivers = it }
        } catch (e: Exception) {
            error = "Can't reach the server."
        }
    }

    /** All branches; failures leave the list as it is. */
    fun loadBranches() = viewModelScope.launch {
        try {
            api.getBranches().body()?.results?.let { branches = it }
        } catch (_: Exception) {
        }
    }

    fun loadCandidates(branchId: String, from: String, to: String) = viewModelScope.launch {
        try {
            val res = api.getTripCandidates(branchId, from, to)
            // A successful reply with no body clears the candidates.
            if (res.isSuccessful) candidates = res.body().orEmpty()
            else error = res.problem()
        } catch (e: Exception) {
            error = "Can't reach the server."
        }
    }

    fun createTrip(req: CreateTripRequest) = viewModelScope.launch {
        busy = true
        error = null
        if (call { api.createTrip(req) }) {
            // The newly created trip is now the open sheet, and the office page closes back to the
            // trips.
            page = null
            // The number is read after call has replaced sheet, so it is the new trip's.
            message = "${sheet?.trip?.number} created."
        }
        busy = false
    }

    fun setBills(ids: List<String>) = sheet?.let { s ->
        viewModelScope.launch {
            busy = true
            // Sends the whole invoice-id list under "invoice_ids", and the reply becomes the
            // sheet.
            call { api.updateTrip(s.trip.id, mapOf("invoice_ids" to ids)) }
            busy = false
        }
    }

    /** Saves the open trip's bills as [change] makes them from its current invoice ids. */
    fun tripBillsChange(change: (List<String>) -> List<String>) = sheet?.let { s -> setBills(change(s.bills.map { it.invoiceId })) }

    fun cancelTrip() = sheet?.let { s ->
        viewModelScope.launch {
            busy = true
            // The message only shows on success; the sheet then holds the server's reply for the
            // cancelled trip.
            if (call { api.cancelTrip(s.trip.id) }) message = "${s.trip.number} cancelled; its bills are free for another trip."
            busy = false
        }
    }

    /** @return the server's problem text on failure, or null on success. */
    suspend fun saveDriver(id: String?, map: Map<String, Any?>): String? {
        return try {
            // A null id creates a new driver; otherwise the map updates the existing one.
            val res = if (id == null) api.createDriver(map) else api.updateDriver(id, map)
            if (res.isSuccessful) {
                // loadDrivers starts its own coroutine, so this returns before the list is
                // refreshed.
                loadDrivers()
                message = "${res.body()?.name} saved."
                null
            } else {
                res.problem()
            }
        } catch (e: Exception) {
            "Can't reach the server."
        }
    }
}

/** Whole-number quantities read as "10", fractional ones as "2.5". */
fun plain(v: Double): String =
    if (v % 1.0 == 0.0) v.toLong().toString()
    else "%.3f".format(Locale.US, v).trimEnd('0').trimEnd('.')
