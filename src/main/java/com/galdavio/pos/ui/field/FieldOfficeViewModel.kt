package com.galdavio.pos.ui.field

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.BranchDto
import com.galdavio.pos.data.remote.FieldBeatDto
import com.galdavio.pos.data.remote.FieldHandoverDto
import com.galdavio.pos.data.remote.FieldSalesmanDto
import com.galdavio.pos.data.remote.FieldShopDto
import com.galdavio.pos.data.remote.FieldVisitDto
import com.galdavio.pos.data.remote.GrowthApi
import com.galdavio.pos.data.remote.HandoverCheckDto
import com.galdavio.pos.data.remote.PartyDetailDto
import com.galdavio.pos.data.remote.problem
import com.galdavio.pos.ui.components.ApiViewModel
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import retrofit2.Response

/**
 * Office side of the field-sales module: shop approval, shop edits, salesmen, beats and cash handovers.
 * Server errors are shown as the server reports them; on success the affected list reloads.
 */
class FieldOfficeViewModel : ApiViewModel() {

    var salesmen by mutableStateOf<List<FieldSalesmanDto>>(emptyList())
        private set

    /** Active branches; left unchanged if the API is unreachable. */
    var branches by mutableStateOf<List<BranchDto>>(emptyList())
        private set

    var pending by mutableStateOf<List<FieldShopDto>>(emptyList())
        private set

    var visits by mutableStateOf<List<FieldVisitDto>>(emptyList())
        private set

    /** Day and salesman filter for the visits list. Defaults to today, all salesmen. */
    var visitDay by mutableStateOf(LocalDate.now().toString())
    var visitSalesman by mutableStateOf<String?>(null)

    var beats by mutableStateOf<List<FieldBeatDto>>(emptyList())
        private set

    var handovers by mutableStateOf<List<FieldHandoverDto>>(emptyList())
        private set

    var busy by mutableStateOf(false)
        private set

    /** Last handover check result for the open salesman. */
    var check by mutableStateOf<HandoverCheckDto?>(null)
        private set

    /** Client id sent with the take-cash request; renewed by [resetCount]. */
    private var handoverUuid = java.util.UUID.randomUUID().toString()

    /** The party being edited in the "Edit details" dialog; null when no edit is open. */
    var editing by mutableStateOf<PartyDetailDto?>(null)
        private set

    fun loadSalesmen() = call({ fieldSalesmen() }) { salesmen = it }

    /** Loaded quietly, without surfacing an error. */
    fun loadBranches() {
        viewModelScope.launch {
            val result = runCatching {
                val r = ApiClient.service.getBranches()
                if (r.isSuccessful) (r.body()?.results ?: emptyList()).filter { it.isActive != false } else null
            }.getOrNull()
            // An exception inside runCatching gives null here, so the old list stays on screen.
            if (result != null) branches = result  // failure leaves the previous list — no error surfaced
        }
    }

    fun loadPending() = call({ fieldShops(null, "PENDING", 200) }) { pending = it }

    /**
     * The same day is passed as both bounds, so the list covers exactly visitDay. A null salesman
     * means all salesmen.
     */
    fun loadVisits() = call({ fieldVisits(visitDay, visitDay, visitSalesman) }) { visits = it }

    fun loadBeats() = call({ fieldBeats() }) { beats = it }

    fun loadHandovers(salesmanId: String) =
        call({ fieldHandovers(salesmanId) }, {}) { handovers = it }

    /** Runs a server action, flashes the given success [ok] message, shows the server's problem otherwise. */
    private fun act(action: suspend GrowthApi.() -> Response<*>, ok: String? = null, done: () -> Unit = {}) {
        // Guard against overlapping actions: a second call while one is running is dropped, not
        // queued.
        if (busy) return
        busy = true
        error = null
        viewModelScope.launch {
            try {
                val r = ApiClient.growth().action()
                if (r.isSuccessful) {
                    ok?.let { message = it }
                    // The follow-up runs only on a successful response, never after a server error
                    // or network failure.
                    done()
                } else error = problem(r)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = "Can't reach the server. Check the connection and try again."
            }
            busy = false
        }
    }

    // ---- shop approval ---------------------------------------------------------------------------------------

    fun approve(shop: FieldShopDto, approve: Boolean) =
        act({ fieldShopAction(shop.id, if (approve) "approve" else "reject") },
            ok = "${shop.name} ${if (approve) "approved" else "rejected"}") { loadPending() }

    // ---- edit shop details -----------------------------------------------------------------------------------

    /** Fetches the full party from the statement endpoint and opens the edit dialog. */
    fun startEdit(shop: FieldShopDto) {
        if (busy) return
        busy = true
        error = null
        viewModelScope.launch {
            try {
                val r = ApiClient.service.getPartyStatement(shop.id)
                val party = r.body()?.party
                // A successful response without a party is still treated as an error.
                if (r.isSuccessful && party != null) editing = party
                else error = problem(r)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = "Can't reach the server. Check the connection and try again."
            }
            busy = false
        }
    }

    /**
     * Also clears any error raised while the dialog was open.
     */
    fun closeEdit() { editing = null; error = null }

    /** Patches the given fields of the party being edited; on success closes the dialog and reloads pending shops. */
    fun saveEdit(fields: Map<String, Any>) {
        // Read before the busy check: with no dialog open there is nothing to patch and nothing to
        // flag busy.
        val id = editing?.id ?: return
        if (busy) return
        busy = true
        error = null
        viewModelScope.launch {
            try {
                val r = ApiClient.service.patchParty(id, fields)
                if (r.isSuccessful) {
                    editing = null
                    message = "Saved"
                    loadPending()
                } else error = problem(r)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = "Can't reach the server. Check the connection and try again."
            }
            busy = false
        }
    }

    // ---- salesmen --------------------------------------------------------------------------------------------

    /**
     * Adds ([existing] = null) or edits a salesman. [phoneLogin] is the phone-login toggle: on, a non-blank
     * [username]/[password] is sent; off, app access is revoked for a salesman who has a username.
     */
    fun saveSalesman(
        existing: FieldSalesmanDto?,
        name: String,
        phone: String,
        branchId: String?,
        username: String,
        password: String,
        active: Boolean,
        phoneLogin: Boolean,
        done: () -> Unit,
    ) {
        val body = mutableMapOf<String, Any?>("name" to name.trim(), "phone" to phone.trim())
        // A null branch leaves the key out of the body instead of sending null.
        branchId?.let { body["branch_id"] = it }
        // is_active is only sent when editing; a new salesman's active state is left to the
        // server.
        if (existing != null) body["is_active"] = active   // edit only
        if (phoneLogin) {
            // Blank username or password fields are left out of the body, not sent as empty
            // strings.
            if (username.isNotBlank()) body["username"] = username.trim()
            if (password.isNotBlank()) body["password"] = password
        } else if (existing?.username != null) {
            body["app"] = false                            // revoke app access
        }
        if (existing == null) act({ fieldAddSalesman(body) }, ok = "Salesman added") {
            loadSalesmen()
            done()
        }
        else act({ fieldEditSalesman(existing.id, body) }, ok = "Saved") {
            loadSalesmen()
            done()
        }
    }

    // ---- handover / cash close -------------------------------------------------------------------------------

    /** Drops the in-progress check (salesman switched / dialog closed) and mints a fresh handover id. */
    fun resetCount() {
        check = null
        handoverUuid = java.util.UUID.randomUUID().toString()
        error = null
    }

    /** Asks the server to check the [counted] cash of [s]; the result goes to [check], a failure to the error. */
    fun checkCount(s: FieldSalesmanDto, counted: Double) {
        if (busy) return
        busy = true
        error = null
        viewModelScope.launch {
            try {
                val r = ApiClient.growth().fieldHandoverCheck(mapOf("salesman_id" to s.id, "counted" to counted))
                val b = r.body()
                // A success with an empty body counts as a failure, so check is never set to null
                // from here.
                if (r.isSuccessful && b != null) check = b else error = problem(r)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = "Can't reach the server. Check the connection and try again."
            }
            busy = false
        }
    }

    fun takeCash(s: FieldSalesmanDto, counted: Double, notes: String, done: () -> Unit) =
        act({ fieldHandover(mapOf("salesman_id" to s.id, "counted" to counted, "notes" to notes.trim(), "client_uuid" to handoverUuid)) }, ok = "Cash taken from ${s.name}") {
            // Reset first so the next handover for this salesman gets a new client id before the
            // lists reload.
            resetCount()
            loadSalesmen()
            loadHandovers(s.id)
            done()
        }

    // ---- beats -----------------------------------------------------------------------------------------------

    fun saveBeat(existing: FieldBeatDto?, name: String, salesmanId: String, weekdays: List<Int>,
                 partyIds: List<String>, active: Boolean, done: () -> Unit) {
        val body = mapOf(
            "name" to name.trim(), "salesman_id" to salesmanId,
            "weekdays" to weekdays.sorted(), "party_ids" to partyIds, "is_active" to active,
        )
        if (existing == null) act({ fieldAddBeat(body) }, ok = "Beat saved") { loadBeats(); done() }
        else act({ fieldEditBeat(existing.id, body) }, ok = "Beat saved") { loadBeats(); done() }
    }

    fun deleteBeat(b: FieldBeatDto, done: () -> Unit) =
        act({ fieldDeleteBeat(b.id) }, ok = "Beat deleted") { loadBeats(); done() }
}
