/*
 * Holds an editable opening-balances form as one immutable state value in a StateFlow, and changes
 * it only through atomic update calls that copy the state with one field or row replaced. Typed
 * money passes through clean before it reaches state, so a rejected keystroke leaves the previous
 * text in place. load and save both run on viewModelScope, and both finish through apply, which
 * replaces every form field from a server OpeningsDto. save builds its request from a snapshot
 * taken when it is called, reports failure through the state's error field, and calls onSaved only
 * after a successful response with a body.
 */
package com.galdavio.pos.ui.accounts

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonParser
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.ApiService
import com.galdavio.pos.data.remote.OpeningAccountRequest
import com.galdavio.pos.data.remote.OpeningBillRequest
import com.galdavio.pos.data.remote.OpeningPartyRequest
import com.galdavio.pos.data.remote.OpeningsDto
import com.galdavio.pos.data.remote.OpeningsRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Backs the Opening Balances form. [load] reads the openings saved on the
 * server; [save] writes them back and applies the saved openings returned by
 * the server straight into the form.
 */
class OpeningsViewModel : ViewModel() {
    /**
     * Shared service from ApiClient; both network calls in this class go through it.
     */
    private val api: ApiService = ApiClient.service

    /**
     * Single source of truth for the form. Every mutator below uses update, so changes from the UI
     * and from coroutines are applied one after another instead of overwriting each other.
     */
    private val _state = MutableStateFlow(OpeningsUiState())
    val state: StateFlow<OpeningsUiState> = _state.asStateFlow()

    // A forgiving money matcher for interim typing: an optional leading minus,
    // digits, an optional point and at most two decimals (empty / "1" / "1.5" /
    // "1.55" / "-" allowed).
    private val money = Regex("^-?\\d*\\.?\\d{0,2}$")

    /**
     * Rebuilds the whole form from the server copy and clears loading, saving and error together,
     * so either load or save can finish through it. Money values pass through plain before
     * becoming form text, and customers and suppliers are mapped the same way, bills included.
     */
    private fun apply(dto: OpeningsDto) {
        _state.update {
            it.copy(
                loading = false,
                saving = false,
                error = null,
                cash = plain(dto.cash),
                bank = plain(dto.bank),
                upiId = dto.bankUpiId,
                stock = plain(dto.stock),
                stockEstimate = dto.stockEstimate,
                customers = dto.customers.map { p ->
                    OpeningPartyInput(
                        partyId = p.partyId,
                        name = p.name,
                        phone = p.phone,
                        amount = plain(p.amount),
                        bills = p.bills.map { b ->
                            OpeningBillInput(
                                id = b.id,
                                referenceKey = b.referenceKey,
                                number = b.number,
                                date = b.date,
                                dueDate = b.dueDate,
                                amount = plain(b.amount),
                            )
                        },
                    )
                },
                suppliers = dto.suppliers.map { p ->
                    OpeningPartyInput(
                        partyId = p.partyId,
                        name = p.name,
                        phone = p.phone,
                        amount = plain(p.amount),
                        bills = p.bills.map { b ->
                            OpeningBillInput(
                                id = b.id,
                                referenceKey = b.referenceKey,
                                number = b.number,
                                date = b.date,
                                dueDate = b.dueDate,
                                amount = plain(b.amount),
                            )
                        },
                    )
                },
                accounts = dto.accounts.map { a ->
                    OpeningAccountInput(
                        id = a.id,
                        name = a.name,
                        kind = a.kind,
                        opening = plain(a.opening),
                        accountNumber = a.accountNumber,
                        ifsc = a.ifsc,
                        upiId = a.upiId,
                        isMain = a.isMain,
                        location = a.location,
                    )
                },
                locked = dto.locked,
            )
        }
    }

    /** Load the openings the server has saved. */
    fun load() {
        // The flag is set before the coroutine starts so the UI shows loading at once, and any
        // earlier error is cleared.
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            try {
                val res = api.getOpenings()
                val body = res.body()
                // A successful status with an empty body counts as a failure and falls through to
                // the message that carries the status code.
                if (res.isSuccessful && body != null) {
                    apply(body)
                } else {
                    _state.update { it.copy(loading = false, error = "Couldn't load opening balances (${res.code()}).") }
                }
            } catch (e: Exception) {
                // Any exception, not only a network one, ends loading with this message.
                _state.update { it.copy(loading = false, error = "Can't reach the server.") }
            }
        }
    }

    /** Filter interim typing to a valid money string; reject anything malformed. */
    private fun clean(v: String, allowNegative: Boolean = false): String? {
        // Strips every character that is not a digit or a point, and a minus unless it is allowed,
        // before matching. For example "12a.34" becomes "12.34" and is accepted, "1.555" keeps
        // three decimals and is rejected, and "-5" without allowNegative becomes "5".
        val s = v.filter { it.isDigit() || it == '.' || (allowNegative && it == '-') }
        return if (money.matches(s)) s else null
    }

    /**
     * A null from clean skips the update, so an invalid keystroke leaves the field as it was.
     */
    fun setCash(v: String) { clean(v)?.let { c -> _state.update { it.copy(cash = c) } } }
    fun setBank(v: String) { clean(v)?.let { c -> _state.update { it.copy(bank = c) } } }
    fun setStock(v: String) { clean(v)?.let { c -> _state.update { it.copy(stock = c) } } }
    /**
     * No money filtering happens here; only surrounding whitespace is removed.
     */
    fun setUpi(v: String) { _state.update { it.copy(upiId = v.trim()) } }

    /** Fill the stock field with the server's stock estimate (never auto-saved). */
    fun useStockEstimate() {
        // Reads the estimate already held in state, so it only has data after load or save has
        // applied a server response.
        _state.update { it.copy(stock = plain(it.stockEstimate)) }
    }

    fun updateAccount(index: Int, row: OpeningAccountInput) {
        _state.update {
            // A minus is kept only for rows whose kind is "BANK". If the opening text is rejected,
            // the whole row edit is dropped, including changes to its other fields.
            val cleaned = clean(row.opening, row.kind == "BANK")?.let { s -> row.copy(opening = s) } ?: return@update it
            val updated = it.accounts.mapIndexed { i, account ->
                when {
                    i == index -> cleaned
                    // Keeps at most one main bank: when the edited row is a main BANK, every other
                    // BANK row loses isMain. Setting a row's isMain to false does not promote
                    // another row.
                    cleaned.isMain && cleaned.kind == "BANK" && account.kind == "BANK" -> account.copy(isMain = false)
                    else -> account
                }
            }
            it.copy(accounts = updated)
        }
    }

    fun addAccount(kind: String) {
        _state.update {
            // The first BANK account added becomes main automatically, and later ones start as not
            // main. For a list that already holds one BANK row, adding another gives isMain =
            // false.
            it.copy(accounts = it.accounts + OpeningAccountInput(
                kind = kind, isMain = kind == "BANK" && it.accounts.none { a -> a.kind == "BANK" },
            ))
        }
    }

    fun removeAccount(index: Int) {
        _state.update {
            val row = it.accounts[index]
            // Rows never saved (no id) are removed from the list outright. Saved rows stay in the
            // list, marked remove, so save can send the removal to the server.
            val next = if (row.id == null) {
                it.accounts.filterIndexed { i, _ -> i != index }
            } else {
                it.accounts.mapIndexed { i, a -> if (i == index) a.copy(remove = true) else a }
            }
            it.copy(accounts = next)
        }
    }

    fun updateParty(suppliers: Boolean, index: Int, row: OpeningPartyInput) {
        _state.update {
            // Opening party amounts may be negative.
            val cleaned = clean(row.amount, allowNegative = true)?.let { s -> row.copy(amount = s) }
                ?: return@update it
            // Unlike accounts, party amounts always allow a leading minus. The list is replaced
            // through a mutable copy, so the list held in state is never changed in place.
            if (suppliers) {
                val list = it.suppliers.toMutableList(); list[index] = cleaned
                it.copy(suppliers = list)
            } else {
                val list = it.customers.toMutableList(); list[index] = cleaned
                it.copy(customers = list)
            }
        }
    }

    fun updateOpeningBill(suppliers: Boolean, partyIndex: Int, billIndex: Int, bill: OpeningBillInput) {
        _state.update { state ->
            val source = if (suppliers) state.suppliers else state.customers
            // An out-of-range party index leaves the state unchanged instead of throwing.
            val party = source.getOrNull(partyIndex) ?: return@update state
            // The bill is stored as given, with no money filtering of its amount.
            val updated = party.copy(bills = party.bills.mapIndexed { i, old -> if (i == billIndex) bill else old })
            val next = source.mapIndexed { i, old -> if (i == partyIndex) updated else old }
            if (suppliers) state.copy(suppliers = next) else state.copy(customers = next)
        }
    }

    fun addOpeningBill(suppliers: Boolean, partyIndex: Int) {
        _state.update { state ->
            val source = if (suppliers) state.suppliers else state.customers
            val party = source.getOrNull(partyIndex) ?: return@update state
            // New bills get a reference key from the current bill count, so a party with two bills
            // gets "opening-3".
            val updated = party.copy(bills = party.bills + OpeningBillInput(referenceKey = "opening-${party.bills.size + 1}"))
            val next = source.mapIndexed { i, old -> if (i == partyIndex) updated else old }
            if (suppliers) state.copy(suppliers = next) else state.copy(customers = next)
        }
    }

    /** Add a blank row the person can name and type into. */
    fun addParty(suppliers: Boolean) {
        _state.update {
            // Blank rows are allowed in state; save drops new rows whose name or amount is still
            // blank.
            if (suppliers) it.copy(suppliers = it.suppliers + OpeningPartyInput())
            else it.copy(customers = it.customers + OpeningPartyInput())
        }
    }

    fun removeParty(suppliers: Boolean, index: Int) {
        _state.update {
            // Rows are dropped from the list outright, whether or not they have a partyId.
            if (suppliers) it.copy(suppliers = it.suppliers.filterIndexed { i, _ -> i != index })
            else it.copy(customers = it.customers.filterIndexed { i, _ -> i != index })
        }
    }

    /**
     * Save to the server and, on success, apply the SAVED openings back to the
     * form. [onSaved] runs only after the server confirms — so a failed save can
     * never be treated as a completed one.
     */
    fun save(onSaved: () -> Unit) {
        // The request is built from this snapshot, taken before the saving flag is set. Edits made
        // while the call is running are not sent, and apply then overwrites the form with the
        // server's result.
        val snapshot = _state.value
        _state.update { it.copy(saving = true, error = null) }
        viewModelScope.launch {
            try {
                // Keeps rows that already exist on the server, plus new rows with both a name and
                // an amount. Because && binds tighter than ||, a new row named "Ravi" with a blank
                // amount is left out. An empty bill list is sent as null, not as an empty list.
                fun rows(list: List<OpeningPartyInput>) = list
                    .filter { it.partyId != null || it.name.isNotBlank() && it.amount.isNotBlank() }
                    .map {
                        OpeningPartyRequest(it.partyId, it.name.trim(), it.phone.trim(), it.amount.ifBlank { "0" },
                            it.bills.takeIf(List<OpeningBillInput>::isNotEmpty)?.map { bill ->
                                OpeningBillRequest(
                                    bill.referenceKey,
                                    bill.number.trim(),
                                    bill.date,
                                    bill.dueDate,
                                    bill.amount.ifBlank { "0" },
                                )
                            },
                        )
                    }
                // An account is kept when it was saved before or has a name, so removed saved rows
                // still go out with their remove flag. Blank openings are sent as "0".
                val accounts = snapshot.accounts
                    .filter { it.id != null || it.name.isNotBlank() }
                    .map {
                        OpeningAccountRequest(
                            it.id,
                            it.name.trim(),
                            it.kind,
                            it.opening.ifBlank { "0" },
                            it.accountNumber.trim(),
                            it.ifsc.trim(),
                            it.upiId.trim(),
                            it.isMain,
                            it.remove,
                        )
                    }
                // Blank top-level amounts are sent as "0"; the UPI id is sent as held in state,
                // already trimmed by setUpi.
                val res = api.saveOpenings(
                    OpeningsRequest(
                        snapshot.cash.ifBlank { "0" },
                        snapshot.bank.ifBlank { "0" },
                        snapshot.upiId,
                        snapshot.stock.ifBlank { "0" },
                        rows(snapshot.customers),
                        rows(snapshot.suppliers),
                        accounts,
                    ),
                )
                val body = res.body()
                // apply runs before onSaved, so the callback sees the server's saved values
                // already in state.
                if (res.isSuccessful && body != null) {
                    apply(body)
                    onSaved()
                } else {
                    // The server may explain the failure in `detail` — use it
                    // verbatim. Anything else gets the status code.
                    val detail = runCatching {
                        // Any failure to read or parse the error body, including a body that is
                        // not a JSON object, gives null through runCatching instead of throwing. A
                        // missing detail also gives null, so a 422 without detail shows "Not saved
                        // (422).".
                        res.errorBody()?.string()
                            ?.let { JsonParser.parseString(it).asJsonObject.get("detail")?.asString }
                    }.getOrNull()
                    _state.update { it.copy(saving = false, error = detail ?: "Not saved (${res.code()}).") }
                }
            } catch (e: Exception) {
                // saving is cleared here so the form can be submitted again; onSaved is not
                // called.
                _state.update { it.copy(saving = false, error = "Can't reach the server — nothing was saved.") }
            }
        }
    }
}

/** Form text for an amount from the server: trailing zeros dropped, and zero left blank. */
private fun plain(v: Double): String =
    if (v == 0.0) "" else java.math.BigDecimal.valueOf(v).stripTrailingZeros().toPlainString()
