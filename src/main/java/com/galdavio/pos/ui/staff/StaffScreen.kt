/*
 * Renders staff and payroll as three tabs fed by one StaffUiState collected from StaffViewModel:
 * each button calls a view-model method, and the screen redraws from the next state. Dialogs are
 * opened by local boolean or nullable state in each tab and closed by clearing it. The signing
 * receipt is the exception: it follows state.receipt and closes through the view model. Payroll
 * moves from adjustable payslips to a finalized run whose slips can be paid, with statutory dues
 * deposited separately. A signature is kept as lists of points and becomes a base64 PNG only when
 * the person confirms.
 */
package com.galdavio.pos.ui.staff

import android.graphics.Bitmap
import android.graphics.Paint
import android.util.Base64
import android.widget.Toast
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.data.remote.AttendanceMark
import com.galdavio.pos.data.remote.CheckInQr
import com.galdavio.pos.data.remote.EmployeeDto
import com.galdavio.pos.data.remote.PayslipDto
import com.galdavio.pos.data.remote.ReceiptDto
import com.galdavio.pos.ui.components.DateField
import com.galdavio.pos.ui.components.EmptyHint
import com.galdavio.pos.ui.components.ErrorLine
import com.galdavio.pos.ui.components.FAB_CLEARANCE
import com.galdavio.pos.ui.components.FabBox
import com.galdavio.pos.ui.components.Figure
import com.galdavio.pos.ui.components.GaldavioConfirmDialog
import com.galdavio.pos.ui.components.GaldavioDialog
import com.galdavio.pos.ui.components.GaldavioDialogActions
import com.galdavio.pos.ui.components.NumberField
import com.galdavio.pos.ui.components.Panel
import com.galdavio.pos.ui.components.ScreenHeader
import com.galdavio.pos.ui.components.ScreenTabs
import com.galdavio.pos.ui.components.SectionLabel
import com.galdavio.pos.ui.components.SelectField
import com.galdavio.pos.ui.components.SelectOption
import com.galdavio.pos.ui.components.StatusPill
import com.galdavio.pos.ui.components.TextLine
import com.galdavio.pos.ui.components.ToastOn
import com.galdavio.pos.ui.components.inr
import com.galdavio.pos.ui.components.pageInsets
import com.galdavio.pos.ui.components.shareBytes
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.payments.qrBitmap
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.util.PayslipPdf
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The marks a tap can give; tapping the one already given clears it. */
private val MARKS = listOf("PRESENT" to "Present", "HALF_DAY" to "Half day", "ABSENT" to "Absent", "LEAVE" to "Leave")

/**
 * Regex.matches needs the whole string to fit, so this checks only the shape of four, two and two
 * digits joined by hyphens; it does not check that the month or day exists.
 */
private val ISO_DATE = Regex("""\d{4}-\d{2}-\d{2}""")

/**
 * Staff & payroll: daily attendance, the month's payroll with statutory dues, and the people.
 * Only an owner changes the HR settings.
 */
@Composable
fun StaffScreen(viewModel: StaffViewModel, role: String, onBack: () -> Unit, modifier: Modifier = Modifier) {
    val vm = viewModel
    val state by vm.state.collectAsState()
    // Runs on first composition and again whenever role changes. isOwner is set before refresh is
    // called, and the settings icon below reads it directly.
    LaunchedEffect(role) { vm.isOwner = role == "OWNER"; vm.refresh() }
    ToastOn(state.info) { vm.clearMessage() }
    var settings by remember { mutableStateOf(false) }
    // The flag is set only from the owner's settings icon, and the dialog's dismiss callback
    // clears it.
    if (settings) HrSettingsDialog(vm, state) { settings = false }
    // The receipt dialog shows while the view model holds a receipt; ReceiptDialog closes through
    // vm.closeReceipt, not through local state.
    state.receipt?.let { ReceiptDialog(vm, it) }

    Column(modifier.fillMaxSize().background(GaldavioColors.background)) {
        ScreenHeader("Staff & payroll", onBack, state.loading, actions = {
            if (vm.isOwner) IconButton(onClick = { settings = true }) {
                Icon(Icons.Default.Settings, contentDescription = "HR settings", tint = GaldavioColors.textSecondary)
            }
        })
        // Both the titles and the selected index come from StaffTab.entries order, so a tapped
        // index maps straight back to its entry.
        ScreenTabs(names = StaffTab.entries.map { it.title }, selected = state.tab.ordinal, onSelect = { vm.open(StaffTab.entries[it]) })
        Column(Modifier.fillMaxSize().pageInsets()) {
            ErrorLine(state.error)
            when (state.tab) {
                StaffTab.ATTENDANCE -> AttendanceTab(vm, state)
                StaffTab.PAYROLL -> PayrollTab(vm, state)
                StaffTab.STAFF -> PeopleTab(vm, state)
            }
        }
    }
}

// ─── attendance ───

@Composable
private fun AttendanceTab(vm: StaffViewModel, state: StaffUiState) {
    // The typed text is kept locally so that a half-typed date shows without reloading. It is
    // seeded once from state.date and does not follow later changes to it.
    var date by remember { mutableStateOf(state.date) }
    LazyColumn(contentPadding = PaddingValues(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The day reloads once a whole date is typed or picked.
        item { DateField("Date", date, { date = it; if (ISO_DATE.matches(it)) vm.setDate(it) }, Modifier.fillMaxWidth()) }
        // The hint is held back while loading, so it does not flash before the first list arrives.
        if (state.attendance.isEmpty() && !state.loading) item { EmptyHint("No one to mark", "Add people under Staff first.") }
        // Keying by employeeId keeps each row tied to its person across reloads. onMark sends a
        // mark code, or null to clear the mark.
        items(state.attendance, key = { it.employeeId }) { a -> AttendanceRow(a) { vm.mark(a.employeeId, it) } }
    }
}

@Composable
private fun AttendanceRow(a: AttendanceMark, onMark: (String?) -> Unit) = Panel {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(a.name, color = GaldavioColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            // Only the parts that exist are joined with " · ". countsAs shows only when no mark is
            // given; for example "HALF_DAY" reads "counts as half day".
            Text(listOfNotNull(a.designation.takeIf { it.isNotBlank() }, a.checkIn?.let { "in $it" }, a.checkOut?.let { "out $it" },
                a.countsAs?.takeIf { a.status == null }?.let { "counts as ${it.lowercase().replace('_', ' ')}" })
                .joinToString(" · "), color = GaldavioColors.textSecondary, fontSize = 12.sp)
        }
        // The balance is hidden at zero or below.
        if (a.leaveBalance > 0) Text("${a.leaveBalance} leave left", color = GaldavioColors.textTertiary, fontSize = 12.sp)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        MARKS.forEach { (code, label) ->
            FilterChip(selected = a.status == code, onClick = { onMark(if (a.status == code) null else code) }, label = { Text(label) })
        }
    }
}

// ─── payroll ───

@Composable
private fun PayrollTab(vm: StaffViewModel, state: StaffUiState) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each dialog opens when its state holds a payslip, a head or true, and its dismiss callback
    // resets that state.
    var adjusting by remember { mutableStateOf<PayslipDto?>(null) }
    var paying by remember { mutableStateOf<PayslipDto?>(null) }
    var statutoryHead by remember { mutableStateOf<String?>(null) }
    var finalizing by remember { mutableStateOf(false) }
    adjusting?.let { AdjustDialog(vm, it) { adjusting = null } }
    paying?.let { PayDialog(vm, state, it) { paying = null } }
    statutoryHead?.let { StatutoryPayDialog(vm, state, it) { statutoryHead = null } }
    // The first lambda only closes the dialog; confirming closes it and then calls vm.finalize.
    if (finalizing) GaldavioConfirmDialog("Finalize ${vm.monthLabel()}?", "Salaries go into the books and payslips can no longer be adjusted.",
        { finalizing = false }, { finalizing = false; vm.finalize() }, "Finalize")
    val run = state.payroll
    // open is also true when there is no run yet, but then no payslip rows or finalize button are
    // drawn.
    val open = run?.finalizedAt == null

    LazyColumn(contentPadding = PaddingValues(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Each tap goes one month further back by raising monthsBack.
                IconButton(onClick = { vm.setMonth(state.monthsBack + 1) }) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "Earlier month") }
                Text(vm.monthLabel(), Modifier.weight(1f), color = GaldavioColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                // Disabled at zero, so this screen never asks for a negative monthsBack.
                IconButton(onClick = { vm.setMonth(state.monthsBack - 1) }, enabled = state.monthsBack > 0) {
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, "Later month")
                }
            }
        }
        if (run != null) item {
            Panel {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Salaries", Modifier.weight(1f), color = GaldavioColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    StatusPill(if (open) "Not final" else "Final", if (open) GaldavioColors.warningAmber else GaldavioColors.successGreen)
                }
                Figure("Gross", inr(run.totals.gross))
                Figure("Net", inr(run.totals.net), bold = true)
                Figure("Paid", inr(run.totals.paid))
                // Turns amber while anything is still owed.
                Figure("Still to pay", inr(run.totals.due), color = if (run.totals.due > 0) GaldavioColors.warningAmber else GaldavioColors.textPrimary)
                // Finalizing is offered only on an open run that has at least one payslip.
                if (open && run.payslips.isNotEmpty()) Button(onClick = { finalizing = true }) { Text("Finalize salaries") }
            }
        }
        // LazyColumn needs unique keys. A slip with a blank id falls back to its employeeId, so it
        // still gets one.
        items(run?.payslips.orEmpty(), key = { it.id.ifBlank { it.employeeId } }) { slip ->
            PayslipRow(vm, slip, open, state, { adjusting = slip }, { vm.loadMoneyAccounts(); paying = slip })
        }
        state.statutory?.let { st ->
            if (st.due.isNotEmpty()) item {
                Panel {
                    SectionLabel("PF, ESI, PT and TDS to deposit")
                    st.due.forEach { (head, due) ->
                        val left = st.left[head] ?: due
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Figure(head, inr(left), Modifier.weight(1f), foot = "Due ${inr(due)} · paid ${inr(st.paid[head] ?: 0.0)}")
                            // Money accounts are loaded before the dialog opens so that the Paid
                            // from choices can fill in.
                            if (left > 0) TextButton(onClick = { vm.loadMoneyAccounts(); statutoryHead = head }) { Text("Pay") }
                        }
                    }
                    OutlinedButton(onClick = {
                        scope.launch {
                            // Runs in the screen's coroutine scope. A null result shows a toast;
                            // otherwise the text goes out as a CSV file named with vm.month().
                            val csv = vm.statutoryCsv()
                            if (csv == null) Toast.makeText(context, "Couldn't get the register.", Toast.LENGTH_LONG).show()
                            else shareBytes(context, csv.toByteArray(), "statutory-${vm.month()}.csv", "text/csv", "Statutory register")
                        }
                    }) { Text("Register as CSV") }
                }
            }
        }
    }
}

/**
 * One payslip as a panel: totals, each recorded payment with its receipt, and the actions the
 * run's state allows.
 */
@Composable
private fun PayslipRow(vm: StaffViewModel, slip: PayslipDto, open: Boolean, state: StaffUiState, onAdjust: () -> Unit, onPay: () -> Unit) = Panel {
    val context = LocalContext.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(slip.name, color = GaldavioColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            // For example paidDays 22 and daysInMonth 30 read "22 of 30 days paid", with " ·
            // counted to …" added only when countedThrough is set.
            Text("${slip.paidDays} of ${slip.daysInMonth} days paid" + (slip.countedThrough?.let { " · counted to $it" } ?: ""),
                color = GaldavioColors.textSecondary, fontSize = 12.sp)
        }
        Column(horizontalAlignment = Alignment.End) {
            Text(inr(slip.net), color = GaldavioColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            if (slip.due > 0) Text("${inr(slip.due)} to pay", color = GaldavioColors.warningAmber, fontSize = 12.sp)
        }
    }
    slip.payments.forEach { p ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Paid ${inr(p.amount)} on ${p.date}" + if (p.account.isNotBlank()) " from ${p.account}" else "",
                Modifier.weight(1f), color = GaldavioColors.textSecondary, fontSize = 12.sp)
            // Each payment opens its salary receipt through the view model; the label reads Sign
            // until the receipt is signed.
            TextButton(onClick = { vm.openReceipt("salary", p.id) }) { Text(if (p.signed) "Receipt" else "Sign") }
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Adjusting is allowed only while the run is open, and paying only after it is final and
        // something is owed, so the two never appear together.
        if (open) OutlinedButton(onClick = onAdjust) { Text("Adjust") }
        if (!open && slip.due > 0) Button(onClick = onPay) { Text("Pay") }
        TextButton(onClick = {
            PayslipPdf.share(context, slip, state.employees.firstOrNull { it.id == slip.employeeId }, vm.monthLabel())
        }) { Text("Payslip PDF") }
    }
}

@Composable
private fun AdjustDialog(vm: StaffViewModel, slip: PayslipDto, onDismiss: () -> Unit) {
    // Zero shows as an empty field rather than "0.0"; for example a bonus of 250.0 shows "250.0".
    fun shown(v: Double) = if (v == 0.0) "" else v.toString()
    var bonus by remember { mutableStateOf(shown(slip.bonus)) }
    var deduction by remember { mutableStateOf(shown(slip.otherDeduction)) }
    var recovery by remember { mutableStateOf(shown(slip.advanceRecovery)) }
    GaldavioDialog("Adjust ${slip.name}", onDismiss, subtitle = "Net now ${inr(slip.net)}") {
        NumberField(bonus, { bonus = it }, "Bonus", Modifier.fillMaxWidth())
        NumberField(deduction, { deduction = it }, "Other deduction", Modifier.fillMaxWidth())
        NumberField(recovery, { recovery = it }, "Advance recovered", Modifier.fillMaxWidth())
        // Reads vm.state directly, since no state is passed in. The raw field text goes to
        // vm.adjust along with onDismiss.
        GaldavioDialogActions(onDismiss = onDismiss, confirmLabel = "Save", confirmEnabled = !vm.state.value.loading,
            onConfirm = { vm.adjust(slip.id, bonus, deduction, recovery, onDismiss) })
    }
}

/** The money account a payment leaves from; cash or bank is read from its group. */
@Composable
private fun PaidFrom(state: StaffUiState, ledger: MutableState<String?>) =
    SelectField("Paid from", state.moneyAccounts.map { SelectOption<String?>(it.id, it.name, it.group) }, ledger.value,
        { ledger.value = it }, Modifier.fillMaxWidth(), placeholder = "Cash")

@Composable
private fun PayDialog(vm: StaffViewModel, state: StaffUiState, slip: PayslipDto, onDismiss: () -> Unit) {
    // Prefilled with the whole amount owed; for example due 4500.0 gives "4500.0".
    var amount by remember { mutableStateOf(slip.due.toString()) }
    // null means no account was picked. The field then shows its "Cash" placeholder, and null is
    // what vm.pay receives.
    val ledger = remember { mutableStateOf<String?>(null) }
    GaldavioDialog("Pay ${slip.name}", onDismiss, subtitle = "${inr(slip.due)} still to pay") {
        NumberField(amount, { amount = it }, "Amount", Modifier.fillMaxWidth())
        PaidFrom(state, ledger)
        GaldavioDialogActions(onDismiss = onDismiss, confirmLabel = "Pay", confirmEnabled = !state.loading,
            onConfirm = { vm.pay(slip.id, amount, ledger.value, onDismiss) })
    }
}

@Composable
private fun StatutoryPayDialog(vm: StaffViewModel, state: StaffUiState, head: String, onDismiss: () -> Unit) {
    // Falls back from what is left, to the full due, to 0.0 when the head has neither.
    val left = state.statutory?.left?.get(head) ?: state.statutory?.due?.get(head) ?: 0.0
    var amount by remember { mutableStateOf(left.toString()) }
    var reference by remember { mutableStateOf("") }
    val ledger = remember { mutableStateOf<String?>(null) }
    GaldavioDialog("Deposit $head", onDismiss, subtitle = "${vm.monthLabel()} · ${inr(left)} left") {
        NumberField(amount, { amount = it }, "Amount", Modifier.fillMaxWidth())
        TextLine(reference, { reference = it }, "Challan or reference no.")
        PaidFrom(state, ledger)
        // Recording needs some amount typed; the reference is trimmed and may be empty.
        GaldavioDialogActions(onDismiss = onDismiss, confirmLabel = "Record", confirmEnabled = amount.isNotBlank() && !state.loading,
            onConfirm = { vm.payStatutory(head, amount, reference.trim(), ledger.value, onDismiss) })
    }
}

// ─── people ───

@Composable
private fun PeopleTab(vm: StaffViewModel, state: StaffUiState) {
    // These are MutableState objects rather than delegated vars because StaffEmployeeListContent
    // receives them and sets them to open a dialog.
    val editing = remember { mutableStateOf<EmployeeDto?>(null) }
    val advanceFor = remember { mutableStateOf<EmployeeDto?>(null) }
    val monthFor = remember { mutableStateOf<EmployeeDto?>(null) }
    var adding by remember { mutableStateOf(false) }
    // One dialog serves both adding (e is null) and editing; dismissing clears both triggers.
    if (adding || editing.value != null) EmployeeDialog(vm, state, editing.value) { adding = false; editing.value = null }
    advanceFor.value?.let { AdvanceDialog(vm, state, it) { advanceFor.value = null } }
    monthFor.value?.let { MonthDialog(vm, it) { monthFor.value = null } }

    FabBox("Add employee", { adding = true }) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(top = 12.dp, bottom = FAB_CLEARANCE)) {
            if (state.employees.isEmpty() && !state.loading) EmptyHint("No staff yet", "Add the people who work here to mark attendance and pay salaries.")
            Panel { StaffEmployeeListContent(state, editing, advanceFor, monthFor) }
        }
    }
}

@Composable
private fun EmployeeDialog(vm: StaffViewModel, state: StaffUiState, e: EmployeeDto?, onDismiss: () -> Unit) {
    var name by remember { mutableStateOf(e?.name ?: "") }
    var phone by remember { mutableStateOf(e?.phone ?: "") }
    var designation by remember { mutableStateOf(e?.designation ?: "") }
    var joined by remember { mutableStateOf(e?.joinedOn ?: state.date) }
    var payType by remember { mutableStateOf(e?.payType ?: "MONTHLY") }
    // Prefills the figure that matches the pay type, for example "600.0" for a daily wage of
    // 600.0. A new employee starts blank.
    var pay by remember { mutableStateOf(e?.let { if (it.payType == "MONTHLY") it.monthlySalary else it.dailyWage }?.toString() ?: "") }
    var user by remember { mutableStateOf(e?.userId) }
    var branch by remember { mutableStateOf(e?.branchId) }
    var pf by remember { mutableStateOf(e?.pfApplicable ?: false) }
    var esi by remember { mutableStateOf(e?.esiApplicable ?: false) }
    var active by remember { mutableStateOf(e?.isActive ?: true) }

    GaldavioDialog(if (e == null) "Add employee" else "Edit ${e.name}", onDismiss, width = 560.dp, scrollable = true) {
        TextLine(name, { name = it }, "Name")
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            TextLine(phone, { phone = it }, "Phone", Modifier.weight(1f))
            TextLine(designation, { designation = it }, "Designation", Modifier.weight(1f))
        }
        DateField("Joined on", joined, { joined = it }, Modifier.fillMaxWidth())
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            SelectField("Paid", listOf(SelectOption("MONTHLY", "By the month"), SelectOption("DAILY", "By the day")), payType,
                { payType = it }, Modifier.weight(1f))
            NumberField(pay, { pay = it }, if (payType == "MONTHLY") "Monthly salary" else "Daily wage", Modifier.weight(1f))
        }
        // The first option is null, "No login", so an employee need not be linked to a user.
        SelectField("Login", listOf(SelectOption<String?>(null, "No login")) + state.users.map { SelectOption<String?>(it.id, it.displayName, it.role) },
            user, { user = it }, Modifier.fillMaxWidth())
        // With one branch or none the picker is hidden; branch keeps its loaded value and is still
        // sent on save.
        if (state.branches.size > 1) SelectField("Branch", listOf(SelectOption<String?>(null, "Any branch")) +
            state.branches.map { SelectOption<String?>(it.id, it.name) }, branch, { branch = it }, Modifier.fillMaxWidth())
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("PF", Modifier.weight(1f)); Switch(pf, { pf = it })
            Text("ESI", Modifier.weight(1f).padding(start = 16.dp)); Switch(esi, { esi = it })
        }
        // The active switch appears only when editing, so a new employee is always sent with
        // is_active true.
        if (e != null) Row(verticalAlignment = Alignment.CenterVertically) {
            Text(if (active) "Works here" else "Has left", Modifier.weight(1f)); Switch(active, { active = it })
        }
        // Saving needs a name, a joined date of full shape, and no load in progress. Only one pay
        // key is sent, chosen by the current pay type, and a blank pay is sent as "0". A null
        // e?.id marks a new employee.
        GaldavioDialogActions(onDismiss = onDismiss, confirmLabel = "Save",
            confirmEnabled = name.isNotBlank() && ISO_DATE.matches(joined) && !state.loading,
            onConfirm = {
                vm.saveEmployee(e?.id, mapOf(
                    "name" to name.trim(), "phone" to phone.trim(), "designation" to designation.trim(), "joined_on" to joined,
                    "pay_type" to payType, (if (payType == "MONTHLY") "monthly_salary" else "daily_wage") to pay.ifBlank { "0" },
                    "user_id" to user, "branch_id" to branch, "pf_applicable" to pf, "esi_applicable" to esi, "is_active" to active,
                ), onDismiss)
            })
    }
}

@Composable
private fun AdvanceDialog(vm: StaffViewModel, state: StaffUiState, e: EmployeeDto, onDismiss: () -> Unit) {
    // Keyed on Unit, so the accounts load once each time the dialog opens.
    LaunchedEffect(Unit) { vm.loadMoneyAccounts() }
    var amount by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    val ledger = remember { mutableStateOf<String?>(null) }
    GaldavioDialog("Salary payment to ${e.name}", onDismiss,
        subtitle = "Paid ahead of the payslip; recovered from it. ${inr(e.advanceOutstanding)} outstanding.") {
        NumberField(amount, { amount = it }, "Amount", Modifier.fillMaxWidth())
        PaidFrom(state, ledger)
        TextLine(note, { note = it }, "Note (optional)")
        // Text that does not parse counts as 0.0, so "abc" or "0" keeps Pay disabled.
        GaldavioDialogActions(onDismiss = onDismiss, confirmLabel = "Pay",
            confirmEnabled = (amount.toDoubleOrNull() ?: 0.0) > 0 && !state.loading,
            onConfirm = { vm.giveAdvance(e.id, amount, ledger.value, note.trim(), onDismiss) })
    }
}

/** One person's month: each day's mark, and the payslip it makes so far. */
@Composable
private fun MonthDialog(vm: StaffViewModel, e: EmployeeDto, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Starts at null and fetches once per employee id; the dialog shows "Loading…" until the value
    // is non-null.
    val month by produceState<com.galdavio.pos.data.remote.AttendanceMonth?>(null, e.id) { value = vm.monthOf(e.id) }
    GaldavioDialog("${e.name} · ${vm.monthLabel(0)}", onDismiss, width = 560.dp, scrollable = true) {
        val m = month
        if (m == null) Text("Loading…", color = GaldavioColors.textTertiary)
        m?.summary?.let { s ->
            Figure("Present", "${s.present}", foot = "Half days ${s.halfDays} · absent ${s.absent} · paid leave ${s.paidLeave} · week offs ${s.weekOffs}")
            Figure("Paid days", "${s.paidDays} of ${s.daysInMonth}")
            Figure("Gross", inr(s.gross))
            Figure("Net so far", inr(s.net), bold = true)
            OutlinedButton(onClick = { PayslipPdf.share(context, s, e, vm.monthLabel(0)) }) { Text("Payslip PDF") }
        }
        // Each day shows its mark, else what it counts as, else a dash, lowercased with
        // underscores as spaces. With no check-in or check-out times the foot is null.
        m?.days?.forEach { d ->
            Figure(d.date, (d.status ?: d.countsAs ?: "–").lowercase().replace('_', ' '),
                foot = listOfNotNull(d.checkIn?.let { "in $it" }, d.checkOut?.let { "out $it" }).joinToString(" · ").ifBlank { null })
        }
    }
}

// ─── settings and the check-in QR ───

@Composable
private fun HrSettingsDialog(vm: StaffViewModel, state: StaffUiState, onDismiss: () -> Unit) {
    // Fetched each time the dialog opens; until state.settings arrives only the loading line and
    // the QR button show.
    LaunchedEffect(Unit) { vm.loadSettings() }
    var showQr by remember { mutableStateOf(false) }
    if (showQr) CheckInQrDialog(vm) { showQr = false }
    GaldavioDialog("HR settings", onDismiss, width = 560.dp) {
        val s = state.settings
        if (s == null) Text("Loading…", color = GaldavioColors.textTertiary)
        else {
            @Composable
            fun toggle(label: String, on: Boolean, key: String) = Row(verticalAlignment = Alignment.CenterVertically) {
                // Each switch sends a one-key map and does not flip by itself; its position
                // changes only when state.settings does.
                Text(label, Modifier.weight(1f)); Switch(on, { vm.updateSettings(mapOf(key to it)) })
            }
            toggle("PF on wages up to the cap only", s.pfWageCap, "pf_wage_cap")
            toggle("Check-in needs the shop's QR", s.requireQr, "require_qr_check_in")
            toggle("Check-in needs the phone's lock or fingerprint", s.requireBiometric, "require_biometric")
            // Compared with true, so a null setting shows as off.
            toggle("Remind me to mark attendance" + (s.attendanceReminderAt?.let { " at $it" } ?: ""),
                s.attendanceReminder == true, "attendance_reminder")
        }
        OutlinedButton(onClick = { showQr = true }) { Text("Show the check-in QR") }
    }
}

/** The shop's check-in QR, fetched again as each code runs out. */
@Composable
private fun CheckInQrDialog(vm: StaffViewModel, onDismiss: () -> Unit) {
    var qr by remember { mutableStateOf<CheckInQr?>(null) }
    var failed by remember { mutableStateOf(false) }
    // Loops for as long as the dialog is shown; leaving composition cancels the effect and stops
    // the fetching.
    LaunchedEffect(Unit) {
        while (true) {
            val next = vm.checkInQr()
            // A failed fetch raises the error but keeps the last code on screen.
            failed = next == null
            if (next != null) qr = next
            // Waits for the code's lifetime in seconds, never less than 5, and 30 when the fetch
            // fails or gives no expiry; for example expiresIn 3 waits 5 seconds.
            delay(1000L * (next?.expiresIn ?: 30).coerceAtLeast(5))
        }
    }
    GaldavioDialog("Check-in QR", onDismiss, subtitle = "Staff scan this at the counter to check in or out.") {
        // The bitmap is rebuilt only when the code text changes. It is drawn 480 pixels square and
        // shown at 240dp.
        val bmp = remember(qr?.code) { qr?.code?.let { qrBitmap(it, 480) } }
        if (bmp != null) Image(bmp.asImageBitmap(), "Check-in QR", Modifier.size(240.dp).align(Alignment.CenterHorizontally))
        if (failed) ErrorLine("Can't get the QR. Check the connection.")
    }
}

// ─── receipts ───

/** The strokes drawn on the pad as a PNG, base64 without the data-URL prefix. */
internal fun signaturePng(strokes: List<List<Offset>>, size: IntSize): String {
    // Bitmap.createBitmap rejects a zero width or height, and the pad size is IntSize.Zero until
    // its first layout, so each side is at least 1.
    val bmp = Bitmap.createBitmap(size.width.coerceAtLeast(1), size.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    val canvas = android.graphics.Canvas(bmp)
    // Painted white first; an ARGB_8888 bitmap would otherwise stay transparent behind the lines.
    canvas.drawColor(android.graphics.Color.WHITE)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = android.graphics.Color.BLACK; strokeWidth = 4f; style = Paint.Style.STROKE }
    // Each stroke is drawn as segments between consecutive points, so a one-point stroke draws
    // nothing.
    strokes.forEach { s -> s.zipWithNext { a, b -> canvas.drawLine(a.x, a.y, b.x, b.y, paint) } }
    val out = ByteArrayOutputStream()
    bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
    // NO_WRAP keeps the base64 on a single line with no line breaks.
    return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
}

@Composable
private fun ReceiptDialog(vm: StaffViewModel, r: ReceiptDto) {
    // Committed strokes start over when a different receipt opens; the in-progress stroke and pad
    // size are not keyed this way.
    val strokes = remember(r.id) { mutableStateListOf<List<Offset>>() }
    var current by remember { mutableStateOf<List<Offset>>(emptyList()) }
    var pad by remember { mutableStateOf(IntSize.Zero) }
    var name by remember(r.id) { mutableStateOf(r.name) }
    // Every way out, dismiss or cancel, goes through vm.closeReceipt, which owns the receipt
    // state.
    GaldavioDialog(if (r.kind == "SALARY") "Salary receipt" else "Advance receipt", vm::closeReceipt, width = 520.dp) {
        Figure("Paid to", r.name, foot = r.designation.takeIf { it.isNotBlank() })
        Figure("Amount", inr(r.amount), bold = true)
        Figure("Date", r.date)
        if (r.account.isNotBlank()) Figure("From", r.account)
        if (r.forWhat.isNotBlank()) Text(r.forWhat, color = GaldavioColors.textSecondary, fontSize = 13.sp)
        if (r.signed) {
            Text("Signed by ${r.signedName}" + (r.signedAt?.let { " on $it" } ?: ""), color = GaldavioColors.successGreen, fontSize = 14.sp)
        } else {
            SectionLabel("Sign here")
            // The pad's pixel size is recorded for signaturePng, so the PNG uses the same
            // coordinates as the touch points. Gesture detection restarts when the receipt id
            // changes.
            Box(Modifier.fillMaxWidth().height(160.dp).background(Color.White, RoundedCornerShape(10.dp))
                .border(1.dp, GaldavioColors.border, RoundedCornerShape(10.dp))
                .onSizeChanged { pad = it }
                .pointerInput(r.id) {
                    // A drag starts a new point list, each move adds a position, and the end
                    // commits the list to strokes.
                    detectDragGestures(
                        onDragStart = { current = listOf(it) },
                        onDragEnd = { strokes.add(current); current = emptyList() },
                    ) { change, _ -> current = current + change.position }
                }) {
                // Draws the committed strokes plus the one in progress, skipping any with fewer
                // than two points.
                Canvas(Modifier.fillMaxSize()) {
                    (strokes + listOf(current)).filter { it.size > 1 }.forEach { s ->
                        val path = Path().apply { moveTo(s[0].x, s[0].y); s.drop(1).forEach { lineTo(it.x, it.y) } }
                        drawPath(path, Color.Black, style = Stroke(width = 4f))
                    }
                }
            }
            // Clears only committed strokes, which turns Sign off again until something new is
            // drawn.
            TextButton(onClick = { strokes.clear() }) { Text("Clear") }
            TextLine(name, { name = it }, "Name of the person signing")
            // Signing needs at least one stroke and a name. The PNG is built only at confirm, from
            // the strokes and the last recorded pad size.
            GaldavioDialogActions(onDismiss = vm::closeReceipt, confirmLabel = "Sign",
                confirmEnabled = strokes.isNotEmpty() && name.isNotBlank(),
                onConfirm = { vm.signReceipt(r, signaturePng(strokes, pad), name.trim()) })
        }
    }
}
