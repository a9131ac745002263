package com.galdavio.pos.ui.accounts

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonParser
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.ApiService
import com.galdavio.pos.data.remote.BankMatchRequest
import com.galdavio.pos.data.remote.BankPartyRequest
import com.galdavio.pos.data.remote.BankSettlementRequest
import com.galdavio.pos.data.remote.BankStatementLineDto
import com.galdavio.pos.data.remote.BankStatementUpload
import com.galdavio.pos.data.remote.CreateLedgerRequest
import com.galdavio.pos.data.remote.Gstr2bDto
import com.galdavio.pos.data.remote.Gstr2bLineDto
import com.galdavio.pos.data.remote.Gstr2bLinkRequest
import com.galdavio.pos.data.remote.ManualVoucherLine
import com.galdavio.pos.data.remote.OpeningBalanceRequest
import com.galdavio.pos.data.remote.PeriodLockRequest
import com.galdavio.pos.data.remote.ReverseRequest
import com.galdavio.pos.data.remote.VerifyPinRequest
import com.galdavio.pos.data.remote.VoucherDetailDto
import java.io.IOException
import java.util.LinkedHashMap
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Response

/**
 * Accounts / Ledger screen.
 */
class AccountsViewModel : ViewModel() {
    internal val api: ApiService = ApiClient.service

    internal val _state = MutableStateFlow(AccountsUiState())
    val state: StateFlow<AccountsUiState> = _state.asStateFlow()

    /** In-flight request job per key — launching again for the same key cancels the previous one. */
    private val jobs: MutableMap<String, Job> = LinkedHashMap()

    /** Refcounts every launched request so the loading flag stays true until the last one settles. */
    private val pending = AtomicInteger(0)

    fun open() { loadMasters(); refresh() }

    fun selectTab(tab: AccountsTab) {
        _state.update { it.copy(tab = tab, reportError = null, statement = null) }
        refresh()
    }

    fun setPeriod(from: String, to: String) {
        _state.update {
            it.copy(
                from = from, to = to, reportError = null,
                profitLoss = null, trialBalance = null, aging = null, balanceSheet = null, dayBook = null,
            )
        }
        refresh()
        // Reopen any statement on screen so it reloads for the new period, using the ledger id
        // read after the update.
        _state.value.statement?.let { openStatement(it.ledger.id) }
    }

    fun setClosingStock(value: String) {
        // Keeps only digits and dots, so "1,200.50" becomes "1200.50"; extra dots are not removed.
        _state.update { it.copy(closingStock = value.filter { c -> c.isDigit() || c == '.' }) }
    }

    fun notify(text: String) = _state.update { it.copy(message = text, error = null) }
    fun dismissMessages() = _state.update { it.copy(message = null, error = null) }

    // ------------------------------------------------------------------
    private fun closingStockParam(): String? = _state.value.closingStock.takeIf { it.isNotBlank() }

    /**
     * Falls back to the status code when the error body is not a JSON object or has no "detail".
     * The error body can be read only once.
     */
    internal fun errorText(res: Response<*>): String = try {
        val body = res.errorBody()?.string().orEmpty()
        JsonParser.parseString(body).asJsonObject.get("detail")?.asString ?: "Request failed (${res.code()})."
    } catch (e: Exception) {
        "Request failed (${res.code()})."
    }

    private fun detailOf(res: Response<*>): String? = try {
        JsonParser.parseString(res.errorBody()?.string().orEmpty()).asJsonObject.get("detail")?.asString
    } catch (e: Exception) { null }

    /**
     * Single wrapper for every network call: guards with isSuccessful && body != null, maps
     * failures to state, catches IOException for offline, rethrows CancellationException, and
     * drives the loading flag via a refcount so concurrent requests don't clobber each other.
     *
     * @param block the suspend call returning Retrofit Response.
     * @param key dedup key — a new call with the same key cancels the in-flight one for that key.
     * @param report true → failures surface as reportError instead of error.
     * @param onOk receives the body on success (inside the coroutine).
     */
    private fun <T> call(
        block: suspend () -> Response<T>,
        key: String? = null,
        report: Boolean = false,
        onOk: (T) -> Unit,
    ) {
        // Cancel any in-flight request for the same key so rapid re-calls replace, not stack.
        key?.let { jobs[it]?.cancel() }
        // Clears the old report message before the new request starts.
        if (report) _state.update { it.copy(reportError = null) }
        val job = viewModelScope.launch {
            // The counter is raised inside the coroutine, so started is at least 1 here.
            val started = pending.incrementAndGet()
            _state.update { it.copy(loading = started > 0, error = null) }
            try {
                val res = block()
                val body = res.body()
                // A successful response with no body, such as a 204, is treated as a failure.
                if (!res.isSuccessful || body == null) {
                    if (report) {
                        _state.update {
                            it.copy(
                                reportError = detailOf(res)
                                    ?: "Couldn't load this report. Check the connection and try again."
                            )
                        }
                    } else {
                        _state.update { it.copy(error = errorText(res)) }
                    }
                    return@launch
                }
                onOk(body)
            } catch (ce: CancellationException) {
                // This catch must stay before the generic Exception catch. Otherwise a cancelled
                // request, whether replaced by a same-key call or stopped when the scope ends,
                // would be reported as a failure instead of ending quietly.
                throw ce
            } catch (e: IOException) {
                val msg = "Can't reach the server. Check the connection and try again."
                if (report) _state.update { it.copy(reportError = msg) }
                else _state.update { it.copy(error = msg) }
            } catch (e: Exception) {
                Log.e("Accounts", "call failed", e)
                val msg = if (report) "Something went wrong showing this report."
                          else "Something went wrong. Try again."
                if (report) _state.update { it.copy(reportError = msg) }
                else _state.update { it.copy(error = msg) }
            } finally {
                // This runs on success, failure, early return and cancellation alike, so every
                // increment is matched and loading returns to false once the last request settles.
                val left = pending.decrementAndGet()
                _state.update { it.copy(loading = left > 0) }
            }
        }
        key?.let { jobs[it] = job }
    }

    /** Convenience for report calls — reports errors to reportError instead of the generic error. */
    private fun <T> reportCall(block: suspend () -> Response<T>, onOk: (T) -> Unit) {
        // Every report call shares one key, so opening a new report cancels the previous report's
        // request.
        call(block, key = "report", report = true, onOk = onOk)
    }

    /** Clears the last error and loads the data for the selected tab. */
    fun refresh() {
        // Snapshot taken before the error is cleared. Every request below uses this copy's tab and
        // dates, so edits made while a request is in flight do not change its parameters.
        val s = _state.value
        _state.update { it.copy(error = null) }
        when (s.tab) {
            AccountsTab.TRIAL_BALANCE -> reportCall({ api.getTrialBalance(s.to) }) { r ->
                _state.update { it.copy(trialBalance = r) } }
            AccountsTab.PROFIT_LOSS -> reportCall({
                api.getProfitLoss(s.from, s.to, closingStockParam())
            }) { r -> _state.update { it.copy(profitLoss = r) } }
            AccountsTab.BALANCE_SHEET -> reportCall({
                api.getBalanceSheet(s.to, closingStockParam())
            }) { r -> _state.update { it.copy(balanceSheet = r) } }
            AccountsTab.DAY_BOOK -> reportCall({ api.getDayBook(s.from, s.to) }) { r ->
                _state.update { it.copy(dayBook = r) } }
            AccountsTab.AGING -> reportCall({ api.getAging(s.agingKind, s.to) }) { r ->
                _state.update { it.copy(aging = r) } }
            AccountsTab.LEDGERS -> {
                reportCall({ api.getLedgers() }) { list ->
                    _state.update { it.copy(ledgers = list, ledgersLoaded = true) } }
                // background, cancels its own previous self
                jobs["groups"]?.cancel()
                // Stored under "groups" so the next refresh can cancel this load before starting
                // another.
                jobs["groups"] = viewModelScope.launch {
                    // Any exception or empty body gives null, which keeps the previous groups and
                    // sets no error.
                    val g = runCatching { api.getGroupsSummary(s.to).body() }.getOrNull()
                    if (g != null) _state.update { it.copy(groupSummary = g) }
                }
            }
            AccountsTab.BANK -> loadBank()
            // These tabs fetch nothing here, so refresh only clears the error.
            AccountsTab.EINVOICE,
            AccountsTab.YEAR_END,
            AccountsTab.BOOKS_CHECK,
            AccountsTab.MONTHLY,
            AccountsTab.CENTRES,
            AccountsTab.RECURRING,
            AccountsTab.EDIT_LOG -> Unit
            AccountsTab.GSTR2B -> reportCall({ api.getGstr2b(s.gstPeriod) }) { r ->
                _state.update { it.copy(gstr2b = r) } }
        }
    }

    /** Switch the GST period, clear the loaded GSTR-2B data and reload. */
    fun setGstPeriod(period: String) {
        // gstr2b is cleared before refresh so the old period's data never shows under the new
        // period.
        _state.update {
            it.copy(
                gstPeriod = period,
                gstr2b = null,
            )
        }
        refresh()
    }

    /**
     * Read a picked GSTR-2B file and upload it. An Excel workbook (ZIP content, starting with "PK")
     * goes up as a multipart file together with the current GST period; anything else is sent as
     * JSON text with a leading BOM removed. An unreadable or empty file is reported as an error.
     */
    fun importGstr2b(context: Context, uri: Uri) {
        viewModelScope.launch {
            // Read off the main thread (can be a big file).
            val bytes: ByteArray? = withContext(Dispatchers.IO) {
                try {
                    context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                } catch (e: Exception) {
                    null
                }
            }
            if (bytes == null || bytes.isEmpty()) {
                _state.update { it.copy(error = "Couldn't read that file. Download GSTR-2B as JSON or Excel from the GST portal.") }
                return@launch
            }
            // Choose the right upload path by actual content.
            val isZip = bytes.size > 1 && bytes[0] == 'P'.code.toByte() && bytes[1] == 'K'.code.toByte()
            // The size check above keeps both index reads in range, so a one-byte file goes the
            // JSON path.
            val request: suspend () -> Response<Gstr2bDto> = if (isZip) {
                val file = MultipartBody.Part.createFormData(
                    "file", "gstr2b.xlsx",
                    bytes.toRequestBody("application/octet-stream".toMediaTypeOrNull()),
                )
                // The period is read when the request is built. On success it is replaced by the
                // period the server reports.
                val period = _state.value.gstPeriod.toRequestBody("text/plain".toMediaTypeOrNull())
                ({ requestGstr2bFile(file, period) })
            } else {
                // A BOM survives String decoding as a leading U+FEFF character, so it is stripped
                // to leave the text starting with the JSON itself.
                val content = String(bytes, Charsets.UTF_8).removePrefix("\uFEFF")
                ({ requestGstr2b(content) })
            }
            // The server's period overwrites gstPeriod, so a file for another period switches the
            // screen to it.
            call(request) { r ->
                _state.update { prev ->
                    prev.copy(
                        message = r.import?.let { "GSTR-2B for ${it.period}: ${it.read} documents read, ${it.new} new." },
                        gstPeriod = r.period,
                        gstr2b = r,
                    )
                }
            }
        }
    }

    /** Open/close the GSTR-2B→transaction link dialog; opening it fetches the transaction candidates. */
    fun openGstLink(line: Gstr2bLineDto?) {
        // Old candidates are cleared first so the dialog never shows another line's list while
        // fetching. Passing null closes it.
        _state.update { it.copy(gstLinking = line, gstCandidates = null) }
        if (line != null) call({ api.getGstr2bCandidates(line.id) }) { list -> _state.update { it.copy(gstCandidates = list) } }
    }

    /** Link the chosen line (INVOICE -> purchase id, otherwise purchase return id), close the
     *  link dialog and refresh.
     */
    fun linkGstr2b(line: Gstr2bLineDto, targetId: String?) {
        // Only "INVOICE" links to a purchase. Every other docType goes to purchaseReturnId, and a
        // null targetId is sent as is.
        val body = if (line.docType == "INVOICE") Gstr2bLinkRequest(purchaseId = targetId)
        else Gstr2bLinkRequest(purchaseReturnId = targetId)
        call({ api.linkGstr2bLine(line.id, body) }) { _ ->
            _state.update { it.copy(gstLinking = null, gstCandidates = null) }
            refresh()
        }
    }

    fun loadBank() {
        val s = _state.value
        // Choice order: the ledger already selected, then the one whose defaultRole is "BANK",
        // then the first ledger.
        val ledgerId = s.bankLedgerId
            ?: s.bankLedgers.firstOrNull { it.defaultRole == "BANK" }?.id
            ?: s.bankLedgers.firstOrNull()?.id
        if (ledgerId == null) {
            // No bank ledger known yet: fetch the ledgers and try again.
            reportCall({ api.getLedgers() }) { ledgers ->
                _state.update { it.copy(ledgers = ledgers) }
                // Recursion ends after one pass: with a non-empty list the fallback always yields
                // an id, and an empty list sets an error instead of fetching again.
                if (_state.value.bankLedgers.isNotEmpty()) loadBank()
                else _state.update {
                    it.copy(reportError =
                        "No bank account found in your ledgers.")
                }
            }
            return
        }
        _state.update { it.copy(bankLedgerId = ledgerId) }
        // Independent reads for the selected ledger. Only one of them goes through the shared
        // report key, which cancels the report request before it.
        call({ api.getBankOverview() }) { accounts -> _state.update { it.copy(bankOverview = accounts) } }
        reportCall({ api.getBankReconciliation(ledgerId) }) { r -> _state.update { it.copy(bank = r) } }
        call({ api.getBankBrs(ledgerId) }) { r -> _state.update { it.copy(bankBrs = r) } }
    }

    /** Switch the bank ledger being reconciled and reload it. */
    fun selectBankLedger(id: String) {
        // Drop the reconciliation and note left from the previous ledger so they aren't shown
        // against the new one.
        _state.update {
            it.copy(
                bankLedgerId = id, bank = null,
                bankStatementNote = null
            )
        }
        loadBank()
    }

    fun dismissBankNote() = _state.update { it.copy(bankStatementNote = null) }
    fun dismissWrongAccount() = _state.update { it.copy(bankWrongAccount = null) }

    /** Import the statement despite the wrong-account warning. */
    fun forceBankImport() {
        val w = _state.value.bankWrongAccount ?: return
        // Clear the warning first so it closes before the forced resend.
        _state.update { it.copy(bankWrongAccount = null) }
        sendBankStatement(w.ledgerId, w.content, force = true)
    }

    fun setBankShowAll(all: Boolean) = _state.update { it.copy(bankShowAll = all) }

    /** Read a bank statement file and send it for import. */
    fun importBankStatement(context: Context, uri: Uri) {
        // Nothing is imported until a bank ledger is chosen.
        val id = _state.value.bankLedgerId ?: return
        viewModelScope.launch {
            val content = withContext(Dispatchers.IO) {
                // A failed open, a null stream or a read error all become null, so they report as
                // an unreadable file.
                runCatching {
                    context.contentResolver.openInputStream(uri)?.use { it.bufferedReader().readText() }
                }.getOrNull()
            }
            if (content.isNullOrBlank()) {
                _state.update { it.copy(error = "Couldn't read that file. Download the statement as CSV from your bank.") }
                return@launch
            }
            // Only a leading mark is removed; one elsewhere in the text stays.
            val cleaned = content.removePrefix("\uFEFF")   // byte order mark
            sendBankStatement(id, cleaned, force = false)
        }
    }

    /** Send a statement to a ledger and surface the result or a readable error. */
    private fun sendBankStatement(ledgerId: String, content: String, force: Boolean) {
        viewModelScope.launch {
            val started = pending.incrementAndGet()
            _state.update { it.copy(loading = started > 0, error = null) }
            try {
                val res = api.importBankStatement(
                    ledgerId,
                    BankStatementUpload(content = content, force = if (force) true else null),
                )
                if (res.isSuccessful && res.body() != null) {
                    val result = res.body()!!
                    val imp = result.import
                    val ledger = _state.value.ledgers.firstOrNull { it.id == ledgerId }
                    // A ledger missing from state also counts as having no account, so the hint
                    // can still appear.
                    val hadNoAccount = ledger?.accountLast4.isNullOrBlank()
                    val ledgerName = ledger?.name ?: result.ledger

                    // With no import summary, message stays null and any earlier status message is
                    // cleared.
                    val message = imp?.let {
                        if (it.new == 0)
                            "Nothing new: all ${it.read} lines were already imported."
                        else
                            "Imported ${it.new} of ${it.read} lines; ${it.autoMatched} matched to your books automatically."
                    }
                    // On a ledger with no account number saved, say which account the
                    // statement belongs to.
                    val saveHint = imp?.statementAccount?.takeIf { it.isNotBlank() && hadNoAccount }
                        ?.let {
                            "This statement is for the account ending $it. Save the number " +
                                "on $ledgerName so a wrong statement is caught next time."
                        }

                    _state.update {
                        it.copy(message = message, bankStatementNote = saveHint, bank = result)
                    }
                    loadBank()
                } else {
                    // An empty, non-JSON or non-object error body leaves body null, and the
                    // message falls back to the HTTP status code.
                    val body = try {
                        val raw = res.errorBody()?.string()
                        JsonParser.parseString(raw ?: "").asJsonObject
                    } catch (_: Exception) { null }
                    val detail = body?.get("detail")?.asString
                    val code = body?.get("code")?.asString

                    // This case sets bankWrongAccount and keeps the statement content and ledger
                    // id instead of setting error.
                    if (code == "WRONG_ACCOUNT") {
                        _state.update {
                            it.copy(
                                bankWrongAccount = BankWrongAccount(
                                    ledgerId = ledgerId,
                                    content = content,
                                    message = detail
                                        ?: "This statement looks like it belongs to another account.",
                                ),
                            )
                        }
                    } else {
                        _state.update { it.copy(error = detail ?: "Request failed (${res.code()}).") }
                    }
                }
            } catch (_: IOException) {
                _state.update { it.copy(error = "Can't reach the server. Check the connection and try again.") }
            } catch (e: CancellationException) {
                // Rethrow cancellation so the catch-all below does not swallow it and leave a
                // cancelled import running as if it had failed.
                throw e
            } catch (e: Exception) {
                Log.e("Accounts", "bank import failed", e)
                _state.update { it.copy(error = "Something went wrong. Try again.") }
            } finally {
                // Runs on every path, including cancellation, so the loading flag never stays set.
                val left = pending.decrementAndGet()
                _state.update { it.copy(loading = left > 0) }
            }
        }
    }

    // ── bank statement matching ──

    /** Open the match panel and load suggestions for that statement line. */
    fun openMatch(line: BankStatementLineDto) {
        // Suggestions and bills are cleared first so the panel never shows another line's data
        // while this one loads.
        _state.update { it.copy(bankMatching = line, bankSuggestions = null, bankOpenBills = null) }
        call({ api.getBankSuggestions(line.id) }) { list ->
            _state.update { if (it.bankMatching?.id == line.id) it.copy(bankSuggestions = list) else it }
        }
    }

    fun closeMatch() {
        _state.update {
            it.copy(
                bankMatching = null, bankSuggestions = null,
                bankOpenBills = null,
            )
        }
    }

    /** Match the statement line to a book line, then reload the bank view. */
    fun matchBankLine(bookLineId: String) {
        // Returns without a request when no statement line is open.
        val line = _state.value.bankMatching ?: return
        call({ api.matchBankLine(line.id, BankMatchRequest(bookLineId)) }) {
            _state.update { it.copy(message = "Matched.", bankMatching = null, bankSuggestions = null) }
            loadBank()
        }
    }

    /** A party was chosen: fetch their open bills for the allocation form. */
    fun loadBankOpenBills(partyId: String) {
        // Bills from a previously chosen party are dropped before the new fetch.
        _state.update { it.copy(bankOpenBills = null) }
        call({ api.getOpenBills(partyId) }) { od ->
            _state.update { it.copy(bankOpenBills = od.bills) }
        }
    }

    /** Book the bank movement against a party; an empty amounts map is sent as none. */
    fun bookBankParty(partyId: String, amounts: Map<String, String>) {
        // The line is read when booking starts, so closing or switching the panel afterwards does
        // not change which line is booked. With no panel open this does nothing.
        val line = _state.value.bankMatching ?: return
        call({
            api.bookBankParty(
                line.id,
                BankPartyRequest(
                    partyId = partyId,
                    billAmounts = amounts.takeIf { it.isNotEmpty() },
                    clientUuid = UUID.randomUUID().toString(),
                ),
            )
        }) {
            // A zero amount counts as a receipt; only negative amounts are reported as payments.
            _state.update {
                it.copy(
                    message = if (line.amount >= 0) "Receipt recorded." else "Payment recorded.",
                    bankMatching = null, bankSuggestions = null,
                    bankOpenBills = null,
                )
            }
            loadBank()
        }
    }

    /** Book the bank movement as a settlement of the given kind; a blank fee is sent as "0". */
    fun bookBankSettlement(kind: String, fee: String) {
        // Returns without a request when no statement line is open.
        val line = _state.value.bankMatching ?: return
        call({
            api.bookBankSettlement(
                line.id,
                BankSettlementRequest(
                    kind = kind,
                    fee = fee.ifBlank { "0" },
                    clientUuid = UUID.randomUUID().toString(),
                ),
            )
        }) {
            _state.update { it.copy(message = "Settlement recorded.", bankMatching = null, bankSuggestions = null) }
            loadBank()
        }
    }

    /** Apply an action to a statement line, then reload the bank view. */
    fun bankLineAction(line: BankStatementLineDto, action: String) {
        // Takes the line directly rather than from the match panel, so it works with no panel
        // open.
        call({ api.bankLineAction(line.id, action) }) { loadBank() }
    }

    // ── party records ──

    fun openRecord(line: BankStatementLineDto?) {
        // Passing null closes the record. Any open one resets its error and PIN prompt.
        _state.update { it.copy(bankRecording = line, bankRecordError = null, bankNeedsPin = false) }
    }

    /** Record the staged bank line against [ledgerId]; [ownerPin] approves it when asked for. */
    fun recordBankLine(ledgerId: String, narration: String, ownerPin: String? = null) {
        // Nothing happens unless a bank line is staged and no recording is already in flight.
        val line = _state.value.bankRecording ?: return
        if (_state.value.bankBusy) return
        // The busy flag is set before launching, so a second tap during the request returns early.
        _state.update { it.copy(bankBusy = true) }
        viewModelScope.launch { recordBankLine(ownerPin, line, ledgerId, narration) }
    }

    /** Switch the outstanding view's aging kind, drop the old report and reload. */
    fun setAgingKind(kind: String) {
        // The old report is dropped so it never shows under the new aging kind.
        _state.update { it.copy(aging = null, agingKind = kind) }
        refresh()
    }

    private fun loadMasters() {
        call({ api.getLedgers() }) { list -> _state.update { it.copy(ledgers = list) } }
        call({ api.getAccountGroups() }) { groups -> _state.update { it.copy(groups = groups) } }
        call({ api.getPeriodLocks() }) { locks -> _state.update { it.copy(locks = locks) } }
        loadCostCentres()
    }

    fun loadCostCentres() {
        call({ api.getCostCentres() }) { list -> _state.update { it.copy(costCentres = list) } }
    }

    /** View a single ledger's statement (cost centre/search optional). */
    fun openStatement(
        ledgerId: String,
        from: String? = null,
        to: String? = null,
        costCentre: String? = null,
        query: String? = null,
        voucherType: String? = null,
        byMonth: Boolean = false,
    ) {
        val s = _state.value
        // For example, "  " becomes null and " rent " becomes "rent".
        val q = query?.trim()?.takeIf { it.isNotBlank() }
        val group = if (byMonth) "month" else null
        call(
            { api.getLedgerStatement(ledgerId, from ?: s.from, to ?: s.to, costCentre, q, voucherType, group) },
            key = "statement"
        ) { st -> _state.update { it.copy(statement = st, statementCentre = costCentre) } }
    }

    /** Stage the cost centre chosen for a new voucher. */
    fun setVoucherCostCentre(id: String?) {
        _state.update { it.copy(voucherCostCentre = id) }
    }

    fun closeStatement() { _state.update { it.copy(statement = null) } }

    /** Open a finance print surface at the given path. */
    fun openPrintPage(context: Context, path: String) {
        viewModelScope.launch { showPrintPage(context, path) }
    }

    fun showNewLedger(show: Boolean) { _state.update { it.copy(message = null, showNewLedger = show) } }

    /** Creates a ledger, a new group on the fly if the user typed one
     *  instead of picking an existing group. */
    fun createLedger(name: String, groupId: String, opening: String, openingType: String, newGroup: String = "") {
        if (newGroup.isNotBlank()) {
            call({ api.createAccountGroup(mapOf("name" to newGroup.trim(), "parent_id" to groupId)) },
                onOk = { created -> createLedger(name, created.id, opening, openingType) })
            return
        }
        // A blank opening is sent as null, while setOpening sends a blank amount as "0".
        call({
            api.createLedger(CreateLedgerRequest(name.trim(), groupId, opening.ifBlank { null }, openingType))
        }, onOk = {
            _state.update { it.copy(message = "Ledger ${name.trim()} created.") }
            loadMasters()
            // reload the ledger list when it is the tab on screen
            if (_state.value.tab == AccountsTab.LEDGERS) refresh()
        })
    }

    /** Updates a ledger's opening balance, then re-opens the
     *  statement so the change is reflected right away. */
    fun setOpening(ledgerId: String, amount: String, openingType: String) {
        call({
            api.setLedgerOpening(ledgerId, OpeningBalanceRequest(amount = amount.ifBlank { "0" }, openingType = openingType))
        }, onOk = {
            _state.update { it.copy(message = "Opening balance saved.") }
            // refresh the statement so the change shows immediately
            val cur = _state.value.statement
            openStatement(ledgerId, cur?.from, cur?.to, _state.value.statementCentre)
            loadMasters()
        })
    }

    // ── voucher form ────────────────────────────────────────────────────
    fun showVoucherForm(show: Boolean) {
        _state.update {
            // Closing also clears editingVoucher, so the next open starts a new voucher instead of
            // editing the old one.
            if (!show) {
                it.copy(
                    showVoucherForm = false,
                    editingVoucher = null,
                )
            } else {
                // Every form field is reset here, so values from an earlier voucher or edit never
                // carry over.
                it.copy(
                    showVoucherForm = true,
                    voucherType = "PAYMENT",
                    voucherDate = AccountDates.today(),
                    voucherNarration = "",
                    // starts as a simple two-row Dr/Cr entry
                    voucherLines = listOf(VoucherLineInput(), VoucherLineInput()),
                    voucherError = null,
                    voucherCode = null,
                    voucherSaving = false,
                    voucherCostCentre = null,
                    editingVoucher = null,
                    voucherReason = "",
                )
            }
        }
    }

    // ── voucher detail ──────────────────────────────────────────────────
    fun openVoucher(id: String) {
        // The old error is cleared first, so a stale message never shows beside a fresh detail.
        _state.update { it.copy(error = null, voucherDetailLoading = true) }
        viewModelScope.launch {
            try {
                val res = api.getVoucher(id)
                val body = res.body()
                if (!res.isSuccessful || body == null) {
                    _state.update { it.copy(error = errorText(res), voucherDetailLoading = false) }
                    return@launch
                }
                _state.update { it.copy(voucherDetail = body, voucherDetailLoading = false) }
            } catch (e: Exception) {
                _state.update {
                    it.copy(error = "Can't reach the server. Check the connection and try again.", voucherDetailLoading = false)
                }
            }
        }
    }

    fun closeVoucher() { _state.update { it.copy(voucherDetail = null) } }

    /** Hand off a voucher's lines to the editable form for correction. */
    fun editVoucher(v: VoucherDetailDto) {
        // At least two rows are kept: a voucher with no lines opens as two blank rows, and one
        // with one line gets one blank row added.
        _state.update {
            it.copy(
                showVoucherForm = true,
                voucherType = v.voucherType,
                voucherDate = v.date,
                voucherNarration = v.narration ?: "",
                voucherCostCentre = v.costCentreId,
                voucherLines = (v.lines ?: emptyList()).map { l ->
                    VoucherLineInput(
                        ledgerId = l.ledgerId,
                        debit = (l.debit ?: 0.0).takeIf { it > 0 }?.let { d -> trimAmount(d) } ?: "",
                        credit = (l.credit ?: 0.0).takeIf { it > 0 }?.let { c -> trimAmount(c) } ?: "",
                    )
                }.let { lines -> if (lines.size < 2) lines + List(2 - lines.size) { VoucherLineInput() } else lines },
                voucherError = null,
                voucherSaving = false,
                editingVoucher = v,
                voucherReason = "",
            )
        }
    }

    fun setVoucherType(type: String) {
        // Changing the type also clears any earlier voucher error.
        _state.update {
            it.copy(
                voucherType = type,
                voucherError = null
            )
        }
    }

    fun setVoucherLines(lines: List<VoucherLineInput>) {
        _state.update { it.copy(voucherLines = lines) }
    }

    fun setVoucherDate(date: String) {
        _state.update { it.copy(voucherDate = date) }
    }

    fun setVoucherNarration(text: String) {
        _state.update { it.copy(voucherNarration = text) }
    }

    fun updateVoucherLine(index: Int, line: VoucherLineInput) {
        _state.update { s ->
            val lines = s.voucherLines.toMutableList()
            // An index outside the list throws IndexOutOfBoundsException.
            lines[index] = line
            s.copy(voucherLines = lines)
        }
    }

    fun addVoucherLine() {
        _state.update { s ->
            s.copy(
                voucherLines = s.voucherLines + VoucherLineInput()
            )
        }
    }

    /** Removes a line, keeping at least 2. */
    fun removeVoucherLine(index: Int) {
        _state.update { s ->
            if (s.voucherLines.size > 2) {
                s.copy(
                    voucherLines = s.voucherLines.filterIndexed { i, _ -> i != index }
                )
            } else s
        }
    }

    /**
     * Whole amounts drop decimals, others keep two with a dot in any locale: 150.0 gives "150",
     * 12.5 gives "12.50".
     */
    private fun trimAmount(d: Double): String =
        if (d == Math.floor(d)) d.toLong().toString() else "%.2f".format(Locale.US, d)

    fun setVoucherReason(text: String) {
        _state.update { it.copy(voucherReason = text) }
    }

    /** Reverses a posted voucher. */
    fun reverseVoucher(id: String, number: String, reason: String) {
        // Ignores calls while a reversal is in flight; the flag is set before launching, so an
        // immediate second call also returns here.
        if (_state.value.reverseBusy) return
        _state.update { it.copy(reverseBusy = true) }
        viewModelScope.launch {
            try {
                val res = api.reverseVoucher(id, ReverseRequest(reason))
                val voucher = res.body()
                // A 2xx response with no body counts as failure, since the message needs the new
                // voucher's number.
                if (res.isSuccessful && voucher != null) {
                    _state.update {
                        it.copy(
                            error = null,
                            message = "$number reversed by ${voucher.number}.",
                            voucherDetail = null
                        )
                    }
                    refresh()
                } else {
                    _state.update { it.copy(error = errorText(res)) }
                }
            } catch (e: Exception) {
                _state.update { it.copy(error = "Can't reach the server. Check the connection and try again.") }
            } finally {
                // Runs after success, error and exception alike, so reverseBusy never stays set.
                _state.update { it.copy(reverseBusy = false) }
            }
        }
    }

    /** Post a manual voucher; the owner's PIN may be needed to approve it. */
    fun postVoucher(approvalId: String? = null) {
        // Snapshot taken before launching, so edits made while the request runs don't change what
        // is sent.
        val s = _state.value
        // Keep only lines with a ledger and a positive debit or credit.
        val lines = s.voucherLines.filter {
            // Unparsable amounts count as zero, so debit "abc" with credit "" drops the line;
            // debit "12.5" with credit "" is kept and sends credit "0".
            it.ledgerId != null && ((it.debit.toDoubleOrNull() ?: 0.0) > 0.0 || (it.credit.toDoubleOrNull() ?: 0.0) > 0.0)
        }.map { ManualVoucherLine(it.ledgerId!!, it.debit.ifBlank { "0" }, it.credit.ifBlank { "0" }) }
        _state.update { it.copy(voucherSaving = true, voucherError = null) }
        // A voucher being edited is amended; otherwise a new one is posted.
        val editing = s.editingVoucher
        viewModelScope.launch { postVoucherRequest(editing, s, lines, approvalId) }
    }

    /** Mint an owner approval from the entered PIN, then post. */
    fun approveWithOwnerPin(pin: String) {
        viewModelScope.launch {
            try {
                val r = api.verifyPin(VerifyPinRequest(pin, action = "MANUAL_VOUCHER"))
                val id = r.body()?.approvalId
                // postVoucher reads the state afresh, so the lines re-sent are whatever is on
                // screen now.
                if (r.isSuccessful && id != null) postVoucher(approvalId = id)
                else _state.update { it.copy(voucherError = "That PIN didn't work. The owner's PIN is needed.") }
            } catch (e: Exception) {
                _state.update { it.copy(voucherError = "Can't reach the server.") }
            }
        }
    }

    fun showLockDialog(show: Boolean) = _state.update { it.copy(message = null, showLockDialog = show) }

    fun lockThrough(date: String, reason: String) = call({ api.lockPeriod(PeriodLockRequest(date, reason)) }) { lock ->
        _state.update { it.copy(message = "Books locked through ${AccountDates.pretty(lock.lockedThrough)}.", showLockDialog = false) }
        loadMasters()
    }

    // ── Export / share ───────────────────────────────────────────────────────

    /** Download the report at [path] to cache and open the share sheet. */
    fun export(context: Context, path: String, fileName: String, mime: String) {
        _state.update { it.copy(exporting = true, message = null) }
        viewModelScope.launch {
            try {
                val result = withContext(Dispatchers.IO) { exportFile(path, context, fileName) }
                result.fold(
                    onSuccess = { file ->
                        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
                        val share = Intent(Intent.ACTION_SEND).apply {
                            type = mime
                            putExtra(Intent.EXTRA_STREAM, uri)
                            putExtra(Intent.EXTRA_SUBJECT, fileName)
                            // Lets the chosen app read the content URI.
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                        context.startActivity(Intent.createChooser(share, "Share $fileName"))
                    },
                    onFailure = { error ->
                        _state.update { it.copy(message = error.message ?: "Export failed.", exporting = false) }
                        return@launch
                    },
                )
            } catch (ce: kotlinx.coroutines.CancellationException) {
                // Rethrow cancellation so leaving the screen stops the job instead of showing an
                // export error.
                throw ce
            } catch (e: Exception) {
                // Log the full cause (stack + type) to diagnose export failures.
                android.util.Log.w("Accounts", "export failed", e)
                val reason = e.message ?: e.javaClass.simpleName
                _state.update { it.copy(message = "Export failed: $reason") }
            }
            // Reached after success or a caught exception; the failure branch returns early and
            // clears the flag itself.
            _state.update { it.copy(exporting = false) }
        }
    }
}
