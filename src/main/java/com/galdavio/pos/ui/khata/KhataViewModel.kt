package com.galdavio.pos.ui.khata

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonParser
import com.galdavio.pos.data.local.PosDatabase
import com.galdavio.pos.data.local.entities.PartyCacheEntity
import com.galdavio.pos.data.remote.AdjustAdvanceRequest
import com.galdavio.pos.data.remote.AdvanceDto
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.BillwiseDto
import com.galdavio.pos.data.remote.EntryDto
import com.galdavio.pos.data.remote.LedgerDto
import com.galdavio.pos.data.remote.PartyDueDto
import com.galdavio.pos.ui.accounts.AccountDates
import com.galdavio.pos.ui.components.PeriodPreset
import com.galdavio.pos.util.formatIndianCurrencyDecimal
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class KhataViewModel(private val database: PosDatabase) : ViewModel() {
    internal val api = ApiClient.service

    internal val _state = MutableStateFlow(KhataUiState())
    val state: StateFlow<KhataUiState> = _state.asStateFlow()

    /**
     * Server dues override the cached balance per party id. Anything at or below 0.01 (advances,
     * zero, rounding dust) sorts as 0 and keeps its cached order behind the debtors. For example,
     * balances 500, -200, 0.005 and 120 list as 500, 120, -200, 0.005.
     */
    val parties: StateFlow<List<PartyCacheEntity>> = combine(
        database.partyCacheDao().getAllPartiesFlow(),
        _state.map { it.dues }.distinctUntilChanged(),
    ) { rows, dues ->
        rows
            .map { it.copy(currentBalance = dues[it.id]?.owes ?: it.currentBalance) }
            .sortedByDescending { if (it.currentBalance > 0.01) it.currentBalance else 0.0 }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // [billwise] is the open party's bill-wise breakdown (null until it loads).
    // [advanceFor] is the advance source being adjusted. [moneyAccounts] feeds the
    // payment dialog's account picker.
    var billwise by mutableStateOf<BillwiseDto?>(null)
    var advanceFor by mutableStateOf<AdvanceDto?>(null)
    var moneyAccounts by mutableStateOf<List<LedgerDto>>(emptyList())
        private set

    // Payment preview: null until requested; holds the proposed entries and/or an error.
    var preview by mutableStateOf<Pair<List<EntryDto>?, String?>?>(null)

    fun setQuery(q: String) = _state.update { it.copy(query = q) }
    fun setFilter(f: KhataFilter) = _state.update { it.copy(filter = f) }
    fun dismiss() = _state.update { it.copy(error = null, notice = null) }
    /**
     * Dropping the page means a later open of even this party counts as new, which resets its
     * period.
     */
    fun closeParty() = _state.update { it.copy(partyId = null, page = null, error = null, notice = null) }

    // Switching to a different party clears the previous party's error/notice first.
    fun pickParty(id: String) {
        // The error and notice are kept when the already open party is picked again.
        if (_state.value.page?.party?.id != id) dismiss()
        openParty(id)
    }

    // Pull a readable message out of a JSON error body (`detail`, or the first field's
    // first message), falling back to a code-only message; never throws.
    internal fun errorText(raw: String?, code: Int): String = try {
        // A null or empty body parses to a non-object and throws, which lands in the code-only
        // fallback.
        val obj = JsonParser.parseString(raw ?: "").asJsonObject
        obj.get("detail")?.asString
            ?: (obj.entrySet().firstOrNull()?.let { (k, v) ->
                val s = if (v.isJsonArray) v.asJsonArray.firstOrNull()?.asString else v.toString()
                "$k: $s"
            } ?: "Request failed ($code).")
    } catch (_: Exception) {
        "Request failed ($code)."
    }

    // Background sync: refresh the local parties cache from the server, then load the
    // server-computed dues for customers and vendors. Each step is best-effort.
    fun refreshList() {
        viewModelScope.launch {
            refreshPartyCache(database)
            try {
                // Dues are fetched per side and merged.
                val dues = HashMap<String, PartyDueDto>()
                // Both sides merge into one map keyed by party id. A throw on either side skips
                // the whole update, while an unsuccessful side just contributes nothing.
                for (t in listOf("CUSTOMER", "VENDOR")) {
                    api.getPartyDues(t).body()?.let { dues.putAll(it) }
                }
                // This replaces the previous dues map outright. Parties missing from it fall back
                // to their cached balance.
                _state.update { it.copy(dues = dues) }
            } catch (_: Exception) { /* cached balances keep the list usable */ }
        }
    }

    // Look up a cached party and hand it to [open] if found.
    fun billFor(partyId: String, open: (PartyCacheEntity) -> Unit) {
        viewModelScope.launch {
            database.partyCacheDao().getById(partyId)?.let { open(it) }
        }
    }

    fun openParty(id: String) {
        // This is judged by the loaded page, not by partyId. While a first load is still running,
        // the page is null, so opening the same id again resets the period too.
        val sameParty = _state.value.page?.party?.id == id
        // A different party opens on this financial year; the same party keeps its
        // period and current page while it reloads.
        _state.update {
            val reset = if (sameParty) it else it.copy(
                stPreset = PeriodPreset.THIS_YEAR,
                stFrom = AccountDates.financialYearStart(),
                stTo = AccountDates.today(),
            )
            reset.copy(
                partyId = id,
                page = if (sameParty) it.page else null,
                loading = true,
            )
        }
        viewModelScope.launch {
            try {
                // This reads the state after the update above, so a newly opened party is fetched
                // for the financial year just set.
                val st = _state.value
                val response = api.getPartyStatement(id, st.stFrom, st.stTo)
                // Open bills for the statement breakdown; an unsuccessful response just
                // leaves the breakdown empty.
                val bills = api.getOpenBills(id)
                // Best-effort: a failure just drops the bill-wise section.
                val bw = runCatching { api.getBillwise(id).body() }.getOrNull()
                if (_state.value.partyId == id) billwise = bw
                // The bill fetch's own outcome is not checked. Only the statement response decides
                // between page and error.
                val body = response.body()
                if (response.isSuccessful && body != null) {
                    // Keep the cached balance in step with the server.
                    database.partyCacheDao().updatePartyBalance(id, body.party.currentBalance)
                    val dto = bills.body()
                    val allBills = dto?.bills ?: emptyList()
                    val creditDays = dto?.creditDays ?: 0
                    val onAccount = dto?.onAccount ?: 0.0
                    val credits = dto?.credits ?: emptyList()
                    _state.update {
                        if (it.partyId != id) it else it.copy(
                            loading = false,
                            page = PartyPage(
                                body.party,
                                body.entries,
                                body.openingBalance,
                                allBills,
                                creditDays,
                                onAccount,
                                credits,
                                body.closingBalance,
                                body.totalDebit,
                                body.totalCredit,
                            ),
                        )
                    }
                } else {
                    val msg = errorText(response.errorBody()?.string(), response.code())
                    _state.update { if (it.partyId != id) it else it.copy(loading = false, error = msg) }
                }
            } catch (_: Exception) {
                _state.update {
                    if (it.partyId != id) it else it.copy(
                        loading = false,
                        error = "Can't reach the server. Balances shown are from the last sync."
                    )
                }
            }
        }
    }

    // Refetches the open party's statement entries and totals for [from]..[to].
    // A custom period waits until both dates are set.
    fun setStatementPeriod(preset: PeriodPreset, from: String, to: String) {
        // The period is stored before the early returns, so the picker keeps a half-entered custom
        // range even though no fetch runs.
        _state.update { it.copy(stPreset = preset, stFrom = from, stTo = to) }
        val page = _state.value.page ?: return
        val id = page.party?.id ?: return
        // A custom period with a blank date stays stored but fetches nothing.
        if (preset == PeriodPreset.CUSTOM && (from.isBlank() || to.isBlank())) {
            _state.update { it.copy(statementLoading = false) }
            return
        }
        _state.update { it.copy(statementLoading = true) }
        viewModelScope.launch {
            try {
                val response = api.getPartyStatement(id, from, to)
                val body = response.body()
                if (response.isSuccessful && body != null) {
                    // Apply only if the user hasn't since picked a different period.
                    _state.update { s ->
                        if (s.stFrom == from && s.stTo == to) {
                            s.copy(
                                statementLoading = false,
                                page = s.page?.copy(
                                    entries = body.entries,
                                    opening = body.openingBalance,
                                    closing = body.closingBalance,
                                    totalDebit = body.totalDebit,
                                    totalCredit = body.totalCredit,
                                ),
                            )
                        } else {
                            s
                        }
                    }
                } else {
                    val msg = errorText(response.errorBody()?.string(), response.code())
                    _state.update { it.copy(statementLoading = false, error = msg) }
                }
            } catch (_: Exception) {
                _state.update {
                    it.copy(
                        statementLoading = false,
                        error = "Can't reach the server. Check the connection and try again."
                    )
                }
            }
        }
    }

    // Opens a printable statement for the current party.
    fun openPrintPage(context: Context) {
        // The state is snapshotted before launching, so the print uses the period shown when it
        // was tapped.
        val st = _state.value
        val id = st.page?.party?.id ?: return
        viewModelScope.launch {
            printPartyPage(context, id, st, this@KhataViewModel)
        }
    }

    // Apply the party's leftover credits against its open bills (the server does the
    // settlement), then refresh the page with a confirmation.
    fun applyCredits() {
        val party = _state.value.page?.party ?: return
        // The saving flag is cleared on every path below, including early returns and throws.
        _state.update { it.copy(saving = true, error = null) }
        viewModelScope.launch {
            try {
                val response = api.applyCredits(party.id)
                if (!response.isSuccessful) {
                    val msg = errorText(response.errorBody()?.string(), response.code())
                    _state.update { it.copy(saving = false, error = msg) }
                    return@launch
                }
                val body = response.body()
                // A missing body counts as zero bills. For example, n = 1 reads "bill" and n = 3
                // reads "bills".
                val n = body?.count ?: 0
                val notice = if (n > 0)
                    "Set ${formatIndianCurrencyDecimal(body?.applied ?: 0.0)} against $n bill${if (n == 1) "" else "s"}."
                else "Nothing to set against the bills."
                _state.update { it.copy(saving = false, notice = notice) }
                // The notice survives the reload, because openParty never touches notice or error.
                openParty(party.id)
            } catch (_: Exception) {
                _state.update { it.copy(saving = false, error = "Can't reach the server. Check the connection and try again.") }
            }
        }
    }

    // Apply one advance source against the chosen bills. Closes the editor and refreshes
    // the statement.
    fun adjustAdvance(a: AdvanceDto, amounts: Map<String, String>) {
        val party = _state.value.page?.party ?: return
        _state.update { it.copy(saving = true, error = null) }
        viewModelScope.launch {
            try {
                val resp = api.adjustAdvance(
                    party.id,
                    AdjustAdvanceRequest(a.sourceId, amounts),
                )
                if (!resp.isSuccessful) {
                    val msg = errorText(resp.errorBody()?.string(), resp.code())
                    _state.update { it.copy(saving = false, error = msg) }
                    return@launch
                }
                advanceFor = null
                // The server sends applied as text. Anything unparseable is reported as 0.
                val applied = resp.body()?.applied?.toDoubleOrNull() ?: 0.0
                _state.update {
                    it.copy(
                        saving = false,
                        notice = "Put ${formatIndianCurrencyDecimal(applied)} against the bills.",
                    )
                }
                openParty(party.id)
            } catch (_: Exception) {
                _state.update {
                    it.copy(
                        saving = false,
                        error = "Can't reach the server. Check the connection and try again.",
                    )
                }
            }
        }
    }

    /**
     * The prefill is cleared on both show and hide, so it never leaks into a later manual open.
     */
    fun showMoneyDialog(show: Boolean) = _state.update { it.copy(showMoney = show, moneyAmount = null, error = null) }

    // Open a party with the money dialog showing, pre-filled with [amount] if given.
    fun openMoney(id: String, amount: String) {
        // A blank amount becomes null, so the dialog opens without a prefill.
        _state.update { it.copy(showMoney = true, moneyAmount = amount.ifBlank { null }, error = null) }
        openParty(id)
    }

    /**
     * The accounts load only once. A failed or empty fetch leaves the list empty, so the next call
     * retries. The Job lets callers wait for the list.
     */
    fun loadMoneyAccounts(): Job = viewModelScope.launch {
        if (moneyAccounts.isEmpty()) {
            runCatching { api.getMoneyAccounts().body() }.getOrNull()?.let { moneyAccounts = it }
        }
    }

    fun previewMoney(
        amount: String, mode: String, note: String, tds: String,
        date: String?, chequeNo: String, ledgerId: String?,
        billAmounts: Map<String, String>? = null,
    ) {
        val party = _state.value.page?.party ?: return
        // Paying out for a vendor, or for a customer holding an advance.
        val paying = party.partyType == "VENDOR" || party.currentBalance < 0.0
        // Pair(null, null) marks a request in flight. This is distinct from null, which means none
        // was asked for.
        preview = Pair(null, null)
        viewModelScope.launch {
            com.galdavio.pos.ui.khata.previewMoney(amount, mode, note, tds, chequeNo, date, ledgerId, billAmounts, paying, this@KhataViewModel, party)
        }
    }

    fun recordMoney(
        amount: String,
        mode: String,
        note: String,
        tds: String = "",
        date: String? = null,
        chequeNo: String = "",
        ledgerId: String? = null,
        billAmounts: Map<String, String>? = null,
    ) {
        val party = _state.value.page?.party ?: return
        // Paying out for a vendor, or for a customer holding an advance.
        val paying = party.partyType == "VENDOR" || party.currentBalance < 0.0
        _state.update { it.copy(saving = true, error = null) }
        viewModelScope.launch {
            com.galdavio.pos.ui.khata.recordMoney(amount, mode, note, tds, chequeNo, date, ledgerId, billAmounts, paying, this@KhataViewModel, party)
        }
    }

    // WhatsApp reminder: try a direct send first; if that fails or is refused, fall back
    // to the server-composed link, or surface why it can't be built.
    fun remind(open: (String) -> Unit) {
        val party = _state.value.page?.party ?: return
        viewModelScope.launch {
            try {
                // Any failure of the direct send, thrown or unsuccessful, falls through to the
                // link path.
                val sent = runCatching { ApiClient.growth().remind(party.id) }.getOrNull()
                if (sent != null && sent.isSuccessful) {
                    // A blank link still counts as sent, just without the pay-link wording.
                    val link = sent.body()?.link?.takeIf { it.isNotBlank() }
                    val msg = "Reminder sent on WhatsApp" + (if (link != null) " with a pay link" else "") + "."
                    _state.update { it.copy(notice = msg) }
                    return@launch
                }
                val response = api.getReminder(party.id)
                val url = response.body()?.whatsappUrl
                // A success without a URL is read as the party lacking a phone number.
                if (response.isSuccessful && url != null) {
                    open(url)
                } else {
                    val msg = if (response.isSuccessful) "Add ${party.name}'s phone number to send a reminder."
                    else errorText(response.errorBody()?.string(), response.code())
                    _state.update { it.copy(error = msg) }
                }
            } catch (_: Exception) {
                _state.update { it.copy(error = "Can't reach the server.") }
            }
        }
    }

    // Party editor — add / edit.
    fun startAdd() = _state.update { it.copy(editing = null, adding = true, error = null) }
    /**
     * With no page open, editing stays null, so a save then creates a new party.
     */
    fun startEdit() = _state.update { it.copy(editing = it.page?.party, adding = false, error = null) }
    fun closeEditor() = _state.update { it.copy(adding = false, editing = null) }

    fun showError(text: String) = _state.update { it.copy(error = text) }

    fun saveParty(fields: Map<String, Any>) {
        // The target is captured before launching, so closing the editor mid-request can't change
        // which party is saved or refreshed.
        val editing = _state.value.editing
        _state.update { it.copy(saving = true, error = null) }
        viewModelScope.launch {
            savePartyRequest(editing, fields)
        }
    }
}

/** Refreshes the local parties cache (every party picker's list) from the server; best-effort. */
suspend fun refreshPartyCache(database: PosDatabase) {
    try {
        // A null body leaves the cache untouched.
        ApiClient.service.exportPartyCache().body()?.parties?.let { list ->
            database.partyCacheDao().upsertAll(
                list.map { PartyCacheEntity(it.id, it.name, it.partyType, it.phone ?: "", it.gstin, it.stateCode ?: "", it.creditLimit, it.currentBalance) }
            )
        }
    } catch (_: Exception) { /* keep the cache we have */ }
}
