/*
 * StaffViewModel keeps one StaffUiState in a StateFlow and fills it from ApiService calls for
 * attendance, payroll and employee records. Most requests go through call(), which raises the
 * loading flag, turns a failed response into an error text, and applies its onOk step only when
 * the response succeeded with a body. The tab picks which loader refresh() runs; the date drives
 * attendance and monthsBack drives the payroll month. Actions that change data reload the affected
 * list on success and set an info message. Side loads and the suspend helpers catch their own
 * failures and leave the loading flag alone.
 */
package com.galdavio.pos.ui.staff

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonParser
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.ApiService
import com.galdavio.pos.data.remote.AttendanceMonth
import com.galdavio.pos.data.remote.CheckInQr
import com.galdavio.pos.data.remote.ReceiptDto
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Attendance, payroll and staff records for the staff screen.
 */
class StaffViewModel(private val api: ApiService = ApiClient.service) : ViewModel() {

    /**
     * The single source of screen state; every loader and action writes here through update, so
     * concurrent coroutines each copy from the latest value.
     */
    private val _state = MutableStateFlow(StaffUiState())
    val state: StateFlow<StaffUiState> = _state.asStateFlow()

    /** Whether the signed-in user is an owner; set by the screen. */
    var isOwner: Boolean = false

    /** The month being looked at, as yyyy-MM. */
    fun month(back: Int = _state.value.monthsBack): String {
        // Calendar.add rolls the year as needed, so back = 2 taken from a January gives the
        // November of the year before.
        val cal = Calendar.getInstance()
        cal.add(Calendar.MONTH, -back)
        return SimpleDateFormat("yyyy-MM", Locale.US).format(cal.time)
    }

    fun open(tab: StaffTab) {
        // The old error is cleared first so a message from the previous tab isn't left showing
        // over the new one.
        _state.update { it.copy(tab = tab, error = null) }
        refresh()
    }

    fun refresh() {
        when (_state.value.tab) {
            StaffTab.ATTENDANCE -> loadAttendance()
            StaffTab.PAYROLL -> loadPayroll()
            StaffTab.STAFF -> loadEmployees()
        }
    }

    fun setDate(date: String) {
        _state.update { it.copy(date = date) }
        loadAttendance()
    }

    fun setMonth(back: Int) {
        _state.update { it.copy(monthsBack = back) }
        loadPayroll()
    }

    fun clearMessage() = _state.update { it.copy(error = null, info = null) }

    /** Error bodies look like {"detail": "..."}; that detail is
     *  shown. The status code is the fallback when there is no
     *  readable detail. */
    private fun errorText(res: retrofit2.Response<*>): String {
        return try {
            val body = res.errorBody()?.string()
            // A null body becomes an empty string, and an empty or non-object body makes
            // asJsonObject throw, so both end in the catch and fall back to the status code.
            JsonParser.parseString(body ?: "")
                .asJsonObject.get("detail")?.asString
                ?: "Didn't work (${res.code()})."
        } catch (_: Exception) {
            "Didn't work (${res.code()})."
        }
    }

    private fun <T> call(
        block: suspend () -> retrofit2.Response<T>,
        onOk: (T) -> Unit,
    ) {
        viewModelScope.launch {
            _state.update { it.copy(loading = true, error = null) }
            // onOk is held back and run after the try, so an exception inside onOk isn't reported
            // as a connection failure.
            var success: (() -> Unit)? = null
            try {
                val res = block()
                val body = res.body()
                // Both tests are needed: a successful response with no body, such as a 204, goes
                // to errorText and shows "Didn't work (204)."
                if (res.isSuccessful && body != null) success = { onOk(body) }
                else _state.update { it.copy(error = errorText(res)) }
            } catch (_: Exception) {
                _state.update {
                    it.copy(error = "Can't reach the server. Staff and payroll need a connection.")
                }
            }
            // onOk runs before loading is cleared.
            success?.invoke()
            _state.update { it.copy(loading = false) }
        }
    }

    // ---- attendance ----

    fun loadAttendance() {
        // The date is read when the request runs, so setDate's new value is the one sent.
        call({ api.getAttendance(_state.value.date) }) { rows ->
            _state.update { it.copy(attendance = rows) }
        }
    }

    /** Tap-to-mark. Optimistic: the row changes on the spot, and the
     *  server's answer then replaces the row. */
    fun mark(employeeId: String, status: String?) {
        _state.update { s ->
            s.copy(
                attendance = s.attendance.map {
                    if (it.employeeId == employeeId)
                        // A null status clears the mark but keeps the old countsAs; any other
                        // status also becomes countsAs until the server's row arrives.
                        it.copy(status = status, countsAs = status ?: it.countsAs)
                    else it
                },
            )
        }
        // A null status is sent as an empty string.
        call({
            api.markAttendance(
                mapOf(
                    "employee_id" to employeeId,
                    "date" to _state.value.date,
                    "status" to (status ?: ""),
                ),
            )
        }) { mark ->
            _state.update { s ->
                s.copy(
                    attendance = s.attendance.map {
                        // The whole row from the server replaces the local one, so any fields the
                        // server derives win over the optimistic edit.
                        if (it.employeeId == employeeId) mark else it
                    },
                )
            }
        }
    }

    // ---- payroll ----

    fun loadPayroll() {
        // The month comes from the current monthsBack, which setMonth has already stored.
        call({ api.getPayroll(month()) }) { run ->
            _state.update { it.copy(payroll = run) }
        }
        // The statutory register loads separately; a failure there
        // leaves the payroll sheet alone.
        viewModelScope.launch {
            // A failure here clears the register and shows a message; it never touches the loading flag.
            try {
                // A non-successful response has a null body, so it is treated the same as an
                // exception.
                val s = api.getStatutory(month()).body()
                if (s != null) _state.update { it.copy(statutory = s) }
                else statutoryFailed()
            } catch (_: Exception) { statutoryFailed() }
            // Employees are loaded too if none are held yet.
            if (_state.value.employees.isEmpty()) {
                // A failure here is dropped without a message, and the list stays empty.
                try {
                    api.getEmployees().body()
                        ?.let { list -> _state.update { it.copy(employees = list) } }
                } catch (_: Exception) {}
            }
        }
    }

    /**
     * This writes the same error field that call() uses, so it can replace or be replaced by a
     * payroll error.
     */
    private fun statutoryFailed() = _state.update {
        it.copy(statutory = null,
            error = "Couldn't load the statutory register.")
    }

    /**
     * The payment mode is fixed to BANK_TRANSFER here, whatever the ledger, unlike pay and
     * giveAdvance, which use modeFor.
     */
    fun payStatutory(head: String, amount: String, reference: String,
                     ledgerId: String?, onDone: () -> Unit) {
        call({
            api.payStatutory(
                mapOf(
                    "month" to month(),
                    "head" to head,
                    "amount" to amount,
                    "reference" to reference,
                    "payment_mode" to "BANK_TRANSFER",
                    "ledger_id" to ledgerId,
                ),
            )
        }) {
            // onDone runs first, then the sheet reloads, and info is set last.
            onDone()
            loadPayroll()
            _state.update { it.copy(info = "Payment recorded.") }
        }
    }

    /** Loaded once, on demand. */
    fun loadMoneyAccounts() {
        // Only a non-empty list counts as loaded, so an empty answer from the server means the
        // next call fetches again.
        if (_state.value.moneyAccounts.isNotEmpty()) return
        viewModelScope.launch {
            try {
                api.getMoneyAccounts().body()
                    ?.let { accounts -> _state.update { it.copy(moneyAccounts = accounts) } }
            } catch (_: Exception) {}
        }
    }

    /** An account in a Cash group, or one without a known group,
     *  means cash; any other account means a bank transfer. */
    private fun modeFor(ledgerId: String?): String {
        val account = _state.value.moneyAccounts.firstOrNull { it.id == ledgerId }
        val group = account?.group
        // For example, a null or unknown ledgerId gives CASH, a group "Bank Accounts" gives
        // BANK_TRANSFER, and a group "Petty Cash" gives CASH.
        return if (group != null &&
                   !group.contains("Cash", ignoreCase = true)) "BANK_TRANSFER" else "CASH"
    }

    /** Fetches a receipt to show on screen. */
    fun openReceipt(kind: String, id: String) {
        call({ api.getReceipt(kind, id) }) { r ->
            _state.update { it.copy(receipt = r) }
        }
    }

    fun closeReceipt() = _state.update { it.copy(receipt = null) }

    /** The sign row. base64 is the PNG of the signature, without the
     *  data-URL prefix. */
    fun signReceipt(r: ReceiptDto, pngBase64: String, name: String) {
        call({
            // Every kind other than SALARY goes to the advance path, in lower case.
            val kind = if (r.kind == "SALARY") "salary" else "advance"
            // The data-URL prefix is added here, so callers pass only the bare base64.
            api.signReceipt(kind, r.id, mapOf("signature" to "data:image/png;base64,$pngBase64", "name" to name))
        }) { signed ->
            _state.update { it.copy(receipt = signed,
                info = "Signed. The receipt is kept with the payment.") }
            loadPayroll()
        }
    }

    /** The CSV text of the register, or null if it can't be fetched. */
    suspend fun statutoryCsv(): String? = try {
        // A failed response or a network error both give null.
        api.statutoryCsv(month()).body()?.string()
    } catch (_: Exception) { null }

    // ---- the settings and the check-in QR ----

    fun loadSettings() = call({ api.getHrSettings() }) { s ->
        _state.update { it.copy(settings = s) }
    }

    /**
     * The change map is sent as given, and the returned settings replace the held ones whole.
     */
    fun updateSettings(change: Map<String, Any?>) = call({ api.updateHrSettings(change) }) { s ->
        _state.update { it.copy(settings = s) }
    }

    /** The shop's check-in QR, or null if it can't be fetched. */
    suspend fun checkInQr(): CheckInQr? = try {
        api.getCheckInQr().body()
    } catch (_: Exception) { null }

    /** Adjusts a payslip; blank fields are sent as 0. */
    fun adjust(payslipId: String, bonus: String, deduction: String,
               recovery: String, onDone: () -> Unit) = call({
        // For example, a bonus of "" goes out as "0", while "250" is sent unchanged.
        api.adjustPayslip(
            payslipId,
            mapOf(
                "bonus" to bonus.ifBlank { "0" },
                "other_deduction" to deduction.ifBlank { "0" },
                "advance_recovery" to recovery.ifBlank { "0" },
            ),
        )
    }) { onDone(); loadPayroll() }

    fun finalize() {
        // The month sent and the month named in the message both come from the same monthsBack.
        call({ api.finalizePayroll(mapOf("month" to month())) }) { run ->
            _state.update {
                it.copy(
                    payroll = run,
                    info = "Salaries for ${monthLabel()} are in the books. " +
                        "Pay each person from their payslip.",
                )
            }
        }
    }

    fun pay(payslipId: String, amount: String, ledgerId: String?, onDone: () -> Unit) {
        call({
            // A blank amount is sent as null rather than as "0".
            api.payPayslip(
                payslipId,
                mapOf(
                    "amount" to amount.ifBlank { null },
                    "payment_mode" to modeFor(ledgerId),
                    "ledger_id" to ledgerId,
                ),
            )
        }) { slip ->
            onDone()
            loadPayroll()
            // The receipt from the paid slip is put on screen straight away.
            _state.update { it.copy(receipt = slip.receipt, info = "Salary paid.") }
        }
    }

    // ---- the people ----

    fun loadEmployees() {
        // The employees go through call(), so a failure there shows an error.
        call({ api.getEmployees() }) { rows ->
            _state.update { it.copy(employees = rows) }
        }
        // Users and branches load alongside.
        viewModelScope.launch {
            // Users and branches load one after the other in this coroutine, and a failure in one
            // doesn't stop the other.
            try {
                api.getUsers().body()?.results
                    ?.let { list -> _state.update { it.copy(users = list) } }
            } catch (_: Exception) {}
            try {
                api.getBranches().body()?.results
                    ?.let { list -> _state.update { it.copy(branches = list) } }
            } catch (_: Exception) {}
        }
    }

    /** Create (id null) or edit. Only the fields supplied are sent. */
    fun saveEmployee(id: String?, fields: Map<String, Any?>, onDone: () -> Unit) {
        call({
            // A null id creates and any other id updates, and both take the same field map.
            if (id == null) api.createEmployee(fields)
            else api.updateEmployee(id, fields)
        }) {
            onDone()
            loadEmployees()
            _state.update { it.copy(info = "Saved.") }
        }
    }

    fun giveAdvance(employeeId: String, amount: String, ledgerId: String?,
                    note: String, onDone: () -> Unit) {
        call({
            api.giveAdvance(
                mapOf(
                    "employee_id" to employeeId,
                    "amount" to amount,
                    "payment_mode" to modeFor(ledgerId),
                    "ledger_id" to ledgerId,
                    "note" to note,
                ),
            )
        }) { res ->
            onDone()
            // The employee list reloads after an advance.
            loadEmployees()
            _state.update { it.copy(receipt = res.receipt, info = "Advance recorded.") }
        }
    }

    /** For one person's month view, fetched on demand. */
    suspend fun monthOf(employeeId: String?): AttendanceMonth? = try {
        // Always the current month, month(0), whatever month the payroll view is set to.
        api.getAttendanceMonth(employeeId, month(0)).body()
    } catch (_: Exception) {
        null
    }

    fun monthLabel(back: Int = _state.value.monthsBack): String {
        val cal = Calendar.getInstance()
        cal.add(Calendar.MONTH, -back)
        // This uses the English (India) locale, so the label is the full month name followed by
        // the year.
        return SimpleDateFormat("MMMM yyyy", java.util.Locale("en", "IN")).format(cal.time)
    }
}
