/*
 * Shows every counter with its open shifts and recent closes, and drives the cash-drop,
 * close-shift, shortage-charge and Z-report dialogs from one screen. CountersReviewScreen reads
 * rows, loading, error and message from CountersReviewViewModel and keeps which dialog is open as
 * local nullable state. Cards only set that state through callbacks, and the dialog block at the
 * end of the screen renders whichever holder is non-null. Submitting a dialog calls a suspend
 * method on the view model, and the dialog closes only on a success result, so failures stay
 * visible through the view model's error. Plain helpers below turn shift start times into
 * calendar-day ages and raw drawer movements into display labels.
 */
package com.galdavio.pos.ui.counters

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.CounterReviewRowDto
import com.galdavio.pos.data.remote.DrawerMovementDto
import com.galdavio.pos.data.remote.ReviewShiftDto
import com.galdavio.pos.data.remote.ZReportResponse
import com.galdavio.pos.data.store.SignedIn
import com.galdavio.pos.ui.components.EmptyHint
import com.galdavio.pos.ui.components.ErrorLine
import com.galdavio.pos.ui.components.FigureList
import com.galdavio.pos.ui.components.FigureRow
import com.galdavio.pos.ui.components.GaldavioAlertDialog
import com.galdavio.pos.ui.components.GaldavioDialog
import com.galdavio.pos.ui.components.GaldavioDialogActions
import com.galdavio.pos.ui.components.MoneyText
import com.galdavio.pos.ui.components.Panel
import com.galdavio.pos.ui.components.ScreenHeader
import com.galdavio.pos.ui.components.SectionLabel
import com.galdavio.pos.ui.components.StatusChip
import com.galdavio.pos.ui.components.StatusTone
import com.galdavio.pos.ui.components.ToastOn
import com.galdavio.pos.ui.components.inr
import com.galdavio.pos.ui.components.pageInsets
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.shift.ChargeToCashierRow
import com.galdavio.pos.ui.shift.ZReportDialog
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.util.formatServerTime
import com.galdavio.pos.util.formatShopDay
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The counters page: every counter with its open shifts, plus the dialogs for
 * cash drops, shift closes, shortage charges and Z reports. [onBack] leaves the screen.
 */
@Composable
fun CountersReviewScreen(
    onBack: () -> Unit,
    onCloseDay: (() -> Unit)? = null,
    onShortages: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    viewModel: CountersReviewViewModel = viewModel(),
) {
    // Keyed on Unit, so rows load once when the screen enters composition. The header's refresh
    // button is the only other caller of load here.
    LaunchedEffect(Unit) { viewModel.load() }
    // Outstanding-shortage count drives the red "Shortages to settle" link.
    // A failed fetch counts as zero.
    var shortageCount by remember { mutableIntStateOf(0) }
    // The count is fetched once on entry, and only when a shortages handler exists. Refresh
    // reloads the counters but not this count. A null body or a missing list also gives zero.
    LaunchedEffect(Unit) {
        if (onShortages != null) {
            shortageCount = runCatching { ApiClient.growth().shiftShortages().body()?.shortages?.size }
                .getOrNull() ?: 0
        }
    }
    val message = viewModel.message
    // The callback sets the view model's message back to null.
    ToastOn(message) { viewModel.message = null }
    // Local UI state — which card is expanded, which dialog (if any) is open.
    var expandedId by remember { mutableStateOf<String?>(null) }
    // Each dialog has its own nullable holder: a shift opens the dialog for that shift, and null
    // closes it.
    var cashDropFor by remember { mutableStateOf<ReviewShiftDto?>(null) }
    var closeFor by remember { mutableStateOf<ReviewShiftDto?>(null) }
    // There are two Z-report holders. One is filled by a successful close and the other by a row's
    // print action, and each renders its own ZReportDialog.
    var zReportAfterClose by remember { mutableStateOf<ZReportResponse?>(null) }
    var viewZReport by remember { mutableStateOf<ZReportResponse?>(null) }
    // Holds the row when the owner has tapped "Charge to cashier" and
    // we're waiting on the confirm dialog. Cleared when dismissed or
    // acted on.
    var chargeShortFor by remember { mutableStateOf<ReviewShiftDto?>(null) }

    // Counts counters, not shifts, so a counter with three open shifts adds one. Either the single
    // openShift field or a non-empty openShifts list marks a counter open, matching CounterCard's
    // fallback.
    val openCount = viewModel.rows.count { it.openShift != null || !it.openShifts.isNullOrEmpty() }
    val scope = rememberCoroutineScope()
    // Example: 5 rows with 2 open gives "2 counters open of 5". With no rows, the subtitle falls
    // back to a generic description.
    val subtitle = when {
        viewModel.rows.isEmpty() -> "Cash in each drawer and the last closes"
        openCount == 1 -> "1 counter open of ${viewModel.rows.size}"
        else -> "$openCount counters open of ${viewModel.rows.size}"
    }

    Column(modifier = modifier.fillMaxSize().background(GaldavioColors.background)) {
        ScreenHeader(
            title = "Counters & shifts",
            onBack = onBack,
            loading = viewModel.loading,
            subtitle = subtitle,
            trailing = {
                // Close-the-day entry, shown only when the caller passes a handler.
                if (onCloseDay != null) {
                    OutlinedButton(
                        onClick = onCloseDay,
                        shape = RoundedCornerShape(10.dp),
                    ) { PosIcon(PosIcons.Logout, null, size = 14.dp); Spacer(Modifier.width(6.dp)); Text("Close the day", fontWeight = FontWeight.SemiBold) }
                }
                IconButton(onClick = { viewModel.load() }) { PosIcon(PosIcons.Refresh, "Refresh", tint = GaldavioColors.textSecondary) }
            },
        )

        Column(modifier = Modifier.fillMaxSize().pageInsets()) {
            // The same viewModel.error is also passed into any open dialog, so a failed action
            // shows both here and inside the dialog.
            ErrorLine(viewModel.error)
            // Outstanding shortages awaiting a settlement decision — only
            // rendered when the parent wired the entry point and the count
            // is positive.
            if (onShortages != null && shortageCount > 0) {
                TextButton(onClick = onShortages) {
                    Text(
                        "Shortages to settle ($shortageCount)",
                        fontWeight = FontWeight.SemiBold,
                        color = GaldavioColors.dangerRed,
                    )
                }
            }

            if (viewModel.rows.isEmpty()) {
                EmptyHint(
                    title = "No counters yet",
                    body = "Counters appear here once the shop has one set up in Business setup. Pull again when online.",
                )
            } else {
                LazyColumn(contentPadding = PaddingValues(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Rows are keyed by counter id, so each item keeps its identity across
                    // reloads. expandedId lives at screen level, so expanding one counter's last
                    // closes collapses any other, and tapping the expanded one again collapses it.
                    items(viewModel.rows, key = { it.id }) { counter ->
                        CounterReviewItem(
                            counter = counter, viewModel = viewModel, scope = scope,
                            expandedId = expandedId,
                            onToggleExpand = { shift -> expandedId = if (expandedId == shift.id) null else shift.id },
                            onCashDrop = { shift -> cashDropFor = shift },
                            onCloseShift = { shift -> closeFor = shift },
                            onViewZReport = { report -> viewZReport = report },
                            onChargeToCashier = { shift -> chargeShortFor = shift },
                        )
                    }
                }
            }
        }
    }

    // ── Dialogs ──
    cashDropFor?.let { shift ->
        CashDropDialog(
            shift = shift, errorText = viewModel.error,
            onDismiss = { cashDropFor = null },
            onSubmit = { amount, reason -> viewModel.recordCashDrop(shift.id, amount, reason) },
            onDone = { cashDropFor = null },
        )
    }
    // A successful close hands back the Z report. A null result from closeShift leaves the dialog
    // open.
    closeFor?.let { shift ->
        CloseShiftDialog(
            shift = shift, errorText = viewModel.error,
            onDismiss = { closeFor = null },
            onSubmit = { cash, reason, charge -> viewModel.closeShift(shift.id, cash, reason, charge) },
            onClosed = { report ->
                closeFor = null
                // Surface the Z-report immediately so the owner can reprint or
                // dismiss.
                zReportAfterClose = report
            },
        )
    }

    // Confirm-before-charge, so the owner has one chance to back out.
    chargeShortFor?.let { shift ->
        val cashierName = shift.cashier.ifBlank { "the cashier" }
        // differenceValue is negative for a shortage, so negating it gives the positive sum to
        // charge. For example, a difference of -250.0 is shown as inr(250.0).
        val amount = -shift.differenceValue()
        // Confirm clears chargeShortFor before calling chargeShort, so the dialog closes at once
        // and the outcome surfaces through the view model's state.
        GaldavioAlertDialog(
            onDismiss = { chargeShortFor = null },
            confirm = {
                Button(
                    onClick = {
                        chargeShortFor = null
                        viewModel.chargeShort(shift.id)
                    },
                    shape = RoundedCornerShape(10.dp),
                ) { Text("Charge", fontWeight = FontWeight.SemiBold) }
            },
            dismiss = {
                TextButton(onClick = { chargeShortFor = null }) {
                    Text("Cancel")
                }
            },
            title = {
                Text(
                    "Charge ${inr(amount)} to $cashierName?",
                    color = GaldavioColors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                )
            },
            text = {
                Text("The shortage is recorded against the cashier.", color = GaldavioColors.textSecondary)
            },
        )
    }

    // Z-report follow-ups: after a close, surface the report so the owner can
    // print or dismiss. A row can also reopen a report.
    zReportAfterClose?.let { report ->
        ZReportDialog(report = report, onDismiss = { zReportAfterClose = null })
    }
    // Reopened reports pass false as the third argument, unlike the after-close dialog, which
    // leaves it at its default.
    viewZReport?.let { report ->
        ZReportDialog(report = report, onDismiss = { viewZReport = null }, false)
    }
}

/**
 * One counter's card in the list. The last-close print fetches that shift's Z report first and
 * opens it through [onViewZReport]; a failed fetch shows in the view model's error instead.
 */
@Composable
private fun CounterReviewItem(
    counter: CounterReviewRowDto,
    viewModel: CountersReviewViewModel,
    scope: CoroutineScope,
    expandedId: String?,
    onToggleExpand: (CounterReviewRowDto) -> Unit,
    onCashDrop: (ReviewShiftDto) -> Unit,
    onCloseShift: (ReviewShiftDto) -> Unit,
    onViewZReport: (ZReportResponse) -> Unit,
    onChargeToCashier: (ReviewShiftDto) -> Unit,
) {
    // onPrint launches in the screen's coroutine scope, so the fetch is cancelled only when the
    // whole screen leaves composition, not when this card scrolls out of the list.
    CounterCard(
        row = counter,
        expanded = expandedId == counter.id,
        onToggle = { onToggleExpand(counter) },
        onCashDrop = onCashDrop,
        onCloseShift = onCloseShift,
        onPrint = { id -> scope.launch { viewModel.fetchZReport(id)?.let(onViewZReport) } },
        onCharge = onChargeToCashier,
    )
}

/**
 * Renders one counter card: a header with a status chip, then either each open shift's figures and
 * actions or a no-shift summary, then a collapsible list of recent closes. The caller owns the
 * expansion state and passes it in as expanded.
 */
@Composable
private fun CounterCard(
    row: CounterReviewRowDto,
    expanded: Boolean,
    onToggle: () -> Unit,
    onCashDrop: (ReviewShiftDto) -> Unit,
    onCloseShift: (ReviewShiftDto) -> Unit,
    onPrint: (String) -> Unit,
    onCharge: (ReviewShiftDto) -> Unit,
) {
    // Prefer the full open-shift list; fall back to the counter's single
    // `openShift` field when the list is missing or empty.
    val openShifts = row.openShifts.orEmpty().ifEmpty { listOfNotNull(row.openShift) }
    // Only whether a first open shift exists matters here. It decides between the Closed chip and
    // the open states.
    val open = openShifts.firstOrNull()

    Panel {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                // The title falls back from label to counterCode to name to "Counter", skipping
                // blank values at each step.
                Text(
                    text = row.label.ifBlank { row.counterCode.ifBlank { row.name.ifBlank { "Counter" } } },
                    color = GaldavioColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                )
                // The secondary line joins code and branch, dropping blanks and duplicates. For
                // example, code "C1" with branch "C1" shows just "C1", and when both are blank
                // nothing renders.
                val under = listOf(
                    row.counterCode,
                    row.branchName.ifBlank { row.branch },
                ).filter { it.isNotBlank() }.distinct().joinToString(" · ")
                if (under.isNotBlank()) {
                    Text(text = under, color = GaldavioColors.textSecondary, fontSize = 12.sp)
                }
            }
            // A shift counts as left open when the server flags it or when it started one or more
            // calendar days ago. An unparseable start time counts as age zero.
            val leftOpen = openShifts.any { it.leftOpen == true || (shiftAgeDays(it.startTime) ?: 0) >= 1 }
            when {
                // Order matters: Closed wins when nothing is open, and then the warning chip takes
                // priority over plain Open.
                open == null -> StatusChip("Closed", StatusTone.Neutral)
                leftOpen -> StatusChip("Left open", StatusTone.Warn)
                else -> StatusChip("Open", StatusTone.Ok)
            }
        }

        if (openShifts.isNotEmpty()) {
            // Each open shift gets its own figures and action buttons, separated from the previous
            // shift by a divider, so every action targets that exact shift.
            openShifts.forEachIndexed { index, shift ->
                if (index > 0) HorizontalDivider(color = GaldavioColors.border)
                OpenShiftBody(shift)
                ShiftActionRow(
                    onCashDrop = { onCashDrop(shift) },
                    onCloseShift = { onCloseShift(shift) },
                )
            }
        } else {
            NoOpenShift(row)
        }

        // ── Last closes ──────────────────────────
        if (row.recentShifts.isNotEmpty()) {
            HorizontalDivider(color = GaldavioColors.border)
            Row(
                modifier = Modifier.fillMaxWidth().clickable(onClick = onToggle).padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(text = "Last closes (${row.recentShifts.size})", modifier = Modifier.weight(1f),
                    color = GaldavioColors.textSecondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                Text(text = if (expanded) "Hide" else "Show", color = GaldavioColors.primaryBlue,
                    fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
            if (expanded) {
                // At most five closes are listed, even when the header count shows more.
                row.recentShifts.take(5).forEach { s ->
                    LastCloseRow(s, onPrintSummary = { onPrint(s.id) }, onChargeOwner = { onCharge(s) })
                }
            }
        }
    }
}

/**
 * Figures for a single open shift — the sales/float/expected-in-drawer figures
 * plus up to six cash movements.
 */
@Composable
private fun OpenShiftBody(shift: ReviewShiftDto) {
    // Cashier and start time are joined with a dot. When the formatted time is empty it is
    // dropped, so only the cashier shows.
    Text(
        listOf(
            shift.cashier.ifBlank { "Cashier" },
            formatServerTime(shift.startTime, "d MMM, h:mm a").let {
                if (it.isBlank()) "" else "Since $it"
            },
        ).filter { it.isNotBlank() }.joinToString(" · "),
        color = GaldavioColors.textSecondary, fontSize = 13.sp,
    )
    val days = shiftAgeDays(shift.startTime)
    // The server's leftOpen flag takes precedence over the computed age. An age that is zero,
    // negative or unknown shows no warning.
    when {
        shift.leftOpen == true -> {
            val openedOn = formatShopDay(shift.shopDay)
            Text(
                if (openedOn.isNotBlank()) "Left open from $openedOn — close it"
                else "Left open from an earlier day — close it",
                color = GaldavioColors.warningAmber, fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        days != null && days >= 1 -> {
            // Example: a shift started on the previous calendar day gives days == 1 and "Open
            // since yesterday"; two days back gives "Open for 2 days".
            Text(
                if (days == 1) "Open since yesterday — close it"
                else "Open for $days days — close it",
                color = GaldavioColors.warningAmber, fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }

    // Expected in drawer is taken from the DTO as it is; this screen does not add up the figures
    // above it.
    FigureList(
        rows = listOf(
            FigureRow("Opening float", shift.openingFloatValue()),
            FigureRow("Cash", shift.cashSalesValue()),
            FigureRow("UPI", shift.upiSalesValue()),
            FigureRow("Card", shift.cardSalesValue()),
            FigureRow("Credit", shift.creditSalesValue()),
        ),
        total = FigureRow("Expected in drawer", shift.expectedValue()),
    )

    if (shift.movements.isNotEmpty()) {
        SectionLabel("Cash movements")
        shift.movements.take(6).forEach { m ->
            MovementRow(m)
        }
        // Example: 9 movements list the first six, followed by "and 3 more".
        if (shift.movements.size > 6) {
            Text(
                "and ${shift.movements.size - 6} more",
                color = GaldavioColors.textSecondary, fontSize = 12.sp,
            )
        }
    }
}

// ── Shift actions ───

@Composable
private fun ShiftActionRow(onCashDrop: () -> Unit, onCloseShift: () -> Unit) {
    // Both buttons have equal weight, so each takes half the row width.
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OutlinedButton(
            onClick = onCashDrop,
            modifier = Modifier.weight(1f).height(40.dp),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = GaldavioColors.primaryBlue),
        ) { Text("Cash Drop", fontWeight = FontWeight.Bold, fontSize = 13.sp) }
        Button(
            onClick = onCloseShift,
            modifier = Modifier.weight(1f).height(40.dp),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(containerColor = GaldavioColors.dangerRed),
        ) { Text("Close Shift", fontWeight = FontWeight.Bold, fontSize = 13.sp) }
    }
}

/** Amount + reason dialog that moves cash out of the shift's drawer into the safe. */
@Composable
private fun CashDropDialog(
    shift: ReviewShiftDto,
    errorText: String?,
    onDismiss: () -> Unit,
    onSubmit: suspend (Double, String) -> Boolean,
    onDone: () -> Unit,
) {
    // The amount is kept as raw text, and amountValue is parsed again on each recomposition. It is
    // null for text such as "" or "1.2.3", which the input filter still allows.
    var amount by remember { mutableStateOf("") }
    var reason by remember { mutableStateOf("") }
    // While busy, the dialog cannot be dismissed and the confirm button is disabled.
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val amountValue = amount.trim().toDoubleOrNull()

    GaldavioDialog(
        title = "Cash drop",
        onDismiss = { if (!busy) onDismiss() },
        subtitle = listOf(
            if (shift.cashier.isBlank()) "Open drawer" else shift.cashier,
            "Goes to the safe",
        ).joinToString(" \u00b7 "),
        dismissible = !busy,
    ) {
        Text(
            "Take cash out of this drawer and into the safe. The drop is taken off what the drawer should hold.",
            color = GaldavioColors.textSecondary,
            fontSize = 13.sp,
        )
        OutlinedTextField(
            value = amount,
            // Only digits and the decimal point are kept.
            onValueChange = { input -> amount = input.filter { c -> c.isDigit() || c == '.' } },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Amount") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true,
            shape = RoundedCornerShape(10.dp),
        )
        OutlinedTextField(
            value = reason,
            onValueChange = { reason = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Reason") },
            singleLine = true,
            shape = RoundedCornerShape(10.dp),
        )
        ErrorLine(errorText)
        GaldavioDialogActions(
            onCancel = { if (!busy) onDismiss() },
            confirmLabel = if (busy) "Recording\u2026" else "Record drop",
            onConfirm = {
                scope.launch {
                    // Returns before setting busy when the amount doesn't parse; the
                    // confirmEnabled check keeps the button off in that case anyway.
                    val value = amountValue ?: return@launch
                    busy = true
                    // onSubmit suspends until the view model answers. A false result keeps the
                    // dialog open with its inputs intact, so the error line can show what failed.
                    val ok = onSubmit(value, reason.trim())
                    busy = false
                    if (ok) onDone()
                }
            },
            confirmEnabled = !busy && (amountValue ?: 0.0) > 0.0,
        )
    }
}

// Dialog that closes a shift: the counted cash, an optional note and, for
// shifts not run by the owner, whether a shortfall is charged to the cashier.
@Composable
private fun CloseShiftDialog(
  shift: ReviewShiftDto,
  errorText: String?,
  onDismiss: () -> Unit,
  onSubmit: suspend (
    countedCash: Double,
    note: String?,
    chargeToCashier: Boolean,
  ) -> ZReportResponse?,
  onClosed: (ZReportResponse) -> Unit,
) {
  // charge starts false and stays false for owner shifts, because the checkbox row is not shown
  // for them.
  var counted by remember { mutableStateOf("") }
  var note by remember { mutableStateOf("") }
  var busy by remember { mutableStateOf(false) }
  var charge by remember { mutableStateOf(false) }
  val scope = rememberCoroutineScope()
  // parsed is null for blank or malformed input, which keeps the confirm button disabled.
  val parsed = counted.trim().toDoubleOrNull()
  val subtitle =
    listOf(shift.cashier.ifBlank { "Cashier" }, formatServerTime(shift.startTime, "d MMM, h:mm a"))
      .filter { it.isNotBlank() }
      .joinToString(" · ")

  GaldavioDialog(
    title = "Close this shift",
    onDismiss = { if (!busy) onDismiss() },
    subtitle = subtitle,
    canDismiss = !busy,
    scrollable = true,
  ) {
    Text(
      "Count the cash in the drawer and enter what is there. The expected amount is shown after.",
      color = GaldavioColors.textSecondary,
      fontSize = 13.sp,
    )
    OutlinedTextField(
      value = counted,
      onValueChange = { counted = it.filter { c -> c.isDigit() || c == '.' } },
      label = { Text("Cash counted") },
      placeholder = { Text("0.00") },
      singleLine = true,
      keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
      modifier = Modifier.fillMaxWidth(),
      shape = RoundedCornerShape(10.dp),
    )
    // Only an explicit true hides the charge option; null or false both show it.
    if (shift.cashierIsOwner == true) {
      Text(
        "Your own shift — the shop bears it.",
        color = GaldavioColors.textSecondary,
        fontSize = 13.sp,
      )
    } else {
      ChargeToCashierRow(
        label =
          "If the cash is short, charge it to ${shift.cashier.ifBlank { "the cashier" }} — recovered from their pay",
        checked = charge,
        onCheckedChange = { charge = it },
      )
    }
    OutlinedTextField(
      value = note,
      onValueChange = { note = it },
      label = { Text("Note (optional)") },
      modifier = Modifier.fillMaxWidth(),
      shape = RoundedCornerShape(10.dp),
    )
    ErrorLine(errorText)
    // confirmDestructive gives the close action destructive styling.
    GaldavioDialogActions(
      onDismiss = { if (!busy) onDismiss() },
      confirmLabel = if (busy) "Closing…" else "Close shift and print",
      onConfirm = {
        scope.launch {
          busy = true
          try {
            // parsed!! relies on confirmEnabled requiring parsed != null. A blank note is sent as
            // null rather than as an empty string.
            val result = onSubmit(parsed!!, note.ifBlank { null }, charge)
            busy = false
            // A null result leaves the dialog open, with errorText showing the view model's error.
            result?.let(onClosed)
          } catch (e: Exception) {
            // busy is cleared even when onSubmit throws, and the same exception is then rethrown.
            busy = false
            throw e
          }
        }
      },
      confirmEnabled = !busy && parsed != null,
      confirmDestructive = true,
    )
  }
}

private fun closeShiftDialogCounted(counted: MutableState<String>): String = counted.value

private fun setCloseShiftDialogCounted(counted: MutableState<String>, value: String) {
    counted.value = value
}

private fun closeShiftDialogNote(note: MutableState<String>): String = note.value

private fun setCloseShiftDialogNote(note: MutableState<String>, value: String) {
    note.value = value
}

private fun closeShiftDialogBusy(busy: MutableState<Boolean>): Boolean = busy.value

private fun setCloseShiftDialogBusy(busy: MutableState<Boolean>, value: Boolean) {
    busy.value = value
}

private fun closeShiftDialogCharge(charge: MutableState<Boolean>): Boolean = charge.value

private fun setCloseShiftDialogCharge(charge: MutableState<Boolean>, value: Boolean) {
    charge.value = value
}

private fun closeShiftDialogOnDismiss(onDismiss: () -> Unit, busy: MutableState<Boolean>) {
    if (!busy.value) onDismiss()
}

// Number of calendar days between the shift's start and today, or null if the start time can't be parsed.
private fun shiftAgeDays(startTime: String?): Int? {
    // Null, empty or whitespace-only start times give null, which callers treat as "no age".
    val raw = startTime?.trim().orEmpty()
    if (raw.isEmpty()) return null

    // Prepares the string for SimpleDateFormat: fractional seconds such as ".123" are removed, and
    // a trailing "Z" becomes "+00:00", which the XXX pattern accepts.
    val cleaned = raw
        .replace(Regex("\\.\\d+"), "")
        .replace(Regex("Z$"), "+00:00")

    // Try the form with a zone offset first, then the plain local date-time.
    val opened = runCatching {
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(cleaned)
    }.getOrNull() ?: runCatching {
        // The fallback keeps only the first 19 characters (date and time to the second) and reads
        // them in the device's default time zone, ignoring any offset.
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(cleaned.take(19))
    }.getOrNull() ?: return null

    // Both instants are moved to local midnight, so the result counts calendar days rather than
    // 24-hour periods. For example, 23:50 one day to 00:10 the next counts as 1 day.
    val nowDay = shiftAgeDaysMidnight(System.currentTimeMillis())
    val openDay = shiftAgeDaysMidnight(opened.time)
    // Rounding absorbs days that are 23 or 25 hours long around daylight-saving changes; for
    // example, 23/24 = 0.958 rounds to 1. A start time in the future gives a negative count.
    return Math.round((nowDay - openDay) / 86_400_000.0).toInt()
}

private fun shiftAgeDaysMidnight(time: Long): Long {
    // Uses the device's default time zone, so "today" follows the device clock.
    val calendar = Calendar.getInstance()
    calendar.timeInMillis = time
    calendar.set(Calendar.HOUR_OF_DAY, 0)
    calendar.set(Calendar.MINUTE, 0)
    calendar.set(Calendar.SECOND, 0)
    calendar.set(Calendar.MILLISECOND, 0)
    return calendar.timeInMillis
}

@Composable
private fun MovementRow(m: DrawerMovementDto) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            // movementText returns a label and an optional detail. A blank detail shows the label
            // alone.
            val (label, detail) = movementText(m)
            Text(label, fontSize = 13.sp, color = GaldavioColors.textPrimary)
            if (detail.isNotBlank()) {
                Text(detail, fontSize = 12.sp, color = GaldavioColors.textSecondary, maxLines = 1)
            }
        }
        // An amount string that doesn't parse shows as 0.0 instead of failing the row.
        val amount = m.amount.toDoubleOrNull() ?: 0.0
        MoneyText(amount, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * Petty expenses try three reason formats in order and return on the first match. Anything else
 * falls through to the generic label and a cleaned reason.
 */
private fun movementText(m: DrawerMovementDto): Pair<String, String> {
    val reason = m.reason.trim()
    if (m.movementType == "PETTY_EXPENSE") {
        // Example: "Vendor payment: milk" gives ("Supplier payment", "milk"). The prefix match
        // ignores case.
        Regex("^vendor payment:\\s*(.*)$", RegexOption.IGNORE_CASE)
            .find(reason)
            ?.let { return "Supplier payment" to it.groupValues[1].trim() }
        Regex("^petty expense:\\s*(.*)$", RegexOption.IGNORE_CASE)
            .find(reason)
            ?.let {
                // Example: "Petty expense: Tea - Office -" drops the trailing " -" and turns " - "
                // into a middle dot, giving "Tea · Office".
                return "Petty expense" to it.groupValues[1]
                    .replace(Regex("\\s*-\\s*$"), "")
                    .replace(Regex("\\s+-\\s+"), " \u00B7 ")
                    .trim()
            }
        // Bracketed-tag form: "[Tea] for staff" gives "Tea · for staff". An empty tag or an empty
        // remainder is left out of the join.
        Regex("^\\[(.*?)\\]\\s*(.*)$")
            .find(reason)
            ?.let {
                return "Petty expense" to listOf(it.groupValues[1], it.groupValues[2])
                    .filter(String::isNotBlank)
                    .joinToString(" \u00B7 ")
            }
    }

    // Reasons that match a fixed system phrase are hidden, since the label already names the
    // movement. Other reasons lose a trailing hyphen or en dash.
    val detail = if (reason.isBlank() || isSystemReason(reason)) {
        ""
    } else {
        reason.replace(Regex("\\s*[-\u2013]\\s*$"), "")
    }
    return movementLabel(m.movementType) to detail
}

private fun isSystemReason(reason: String): Boolean {
    // The comparison ignores case and surrounding spaces, so "Cash Drop To Safe " is also hidden.
    val normalized = reason.trim().lowercase()
    return normalized in setOf(
        "shift opening cash float",
        "cash drop to safe",
        "petty cash expense",
    )
}

// Unknown types fall back to a sentence-cased form of the type name.
private fun movementLabel(type: String): String = when (type) {
    "CUSTOMER_PAYMENT" -> "Customer payment"
    "CASH_REFUND" -> "Refund"
    "CASH_DROP" -> "Cash drop"
    "PETTY_EXPENSE" -> "Petty expense"
    "OPENING_FLOAT" -> "Opening float"
    "MANUAL_ADJUSTMENT" -> "Adjustment"
    else -> type.replace('_', ' ').lowercase().replaceFirstChar { it.uppercase() }
        .ifBlank { "Movement" }
}

// Shows the most recent shift's counted amount and difference, if any.
@Composable
private fun NoOpenShift(row: CounterReviewRowDto) {
    // Without any recent close, only the "No shift open" line shows.
    Text("No shift open", color = GaldavioColors.textSecondary, fontSize = 13.sp)
    val last = row.recentShifts.firstOrNull() ?: return
    // A zero difference shows as "Cash extra"; only a negative one reads as short.
    val diff = last.differenceValue()
    // The Last counted row is left out when countedValue is null.
    FigureList(
        listOfNotNull(
            last.countedValue()?.let { FigureRow("Last counted", it) },
            FigureRow(if (diff < 0) "Cash short" else "Cash extra", diff, bold = true),
        ),
    )
}

/**
 * Summary row for a counter's last closed shift: close time, cashier,
 * counted vs expected, who closed it and who a shortage was charged to,
 * the difference, and the charge / print actions.
 */
@Composable
private fun LastCloseRow(
    s: ReviewShiftDto,
    onPrintSummary: () -> Unit,
    onChargeOwner: () -> Unit,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // Falls back to the start time when the shift has no end time.
            Text(
                formatServerTime(s.endTime ?: s.startTime, "d MMM, h:mm a"),
                color = GaldavioColors.textPrimary, fontSize = 13.sp,
            )
            Text(
                "${s.cashier.orEmpty().ifBlank { "Cashier" }} · counted ${s.countedValue()?.let { inr(it) } ?: "—"} of ${inr(s.expectedValue())}",
                color = GaldavioColors.textSecondary, fontSize = 12.sp, maxLines = 1,
            )
            // "closed by" appears only when someone other than the cashier closed the shift,
            // compared ignoring case.
            if (!s.closedBy.isNullOrBlank() && !s.closedBy.equals(s.cashier, ignoreCase = true)) {
                Text("closed by ${s.closedBy}",
                    color = GaldavioColors.textSecondary, fontSize = 12.sp, maxLines = 1)
            }
            if (!s.shortChargedTo.isNullOrBlank()) {
                Text("charged to ${s.shortChargedTo}",
                    color = GaldavioColors.textSecondary, fontSize = 12.sp, maxLines = 1)
            }
        }
        MoneyText(
            s.differenceValue(), stateTone = true,
            fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
        )
        // Charging is offered only for an uncharged shortage of a non-owner
        // cashier, and only to owners and managers.
        if (s.differenceValue() < -0.004
            && s.shortChargedTo.isNullOrBlank()
            && s.cashierIsOwner != true
            && (SignedIn.role == "OWNER" || SignedIn.role == "MANAGER")
        ) {
            // Charge appears only for a difference below -0.004; for example, a difference of
            // -0.003 does not offer it.
            TextButton(onClick = onChargeOwner,
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)) {
                Text("Charge", fontSize = 12.sp)
            }
        }
        // Print is offered for every listed close. It fetches the Z report by shift id before
        // showing it.
        TextButton(onClick = onPrintSummary,
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)) {
            Text("Print", fontSize = 12.sp)
        }
    }
}
