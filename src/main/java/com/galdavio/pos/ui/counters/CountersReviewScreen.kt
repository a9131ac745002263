package com.galdavio.pos.ui.counters

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.ReviewShiftDto
import com.galdavio.pos.data.remote.ZReportResponse
import com.galdavio.pos.ui.components.EmptyHint
import com.galdavio.pos.ui.components.ErrorLine
import com.galdavio.pos.ui.components.GaldavioAlertDialog
import com.galdavio.pos.ui.components.ScreenHeader
import com.galdavio.pos.ui.components.ToastOn
import com.galdavio.pos.ui.components.inr
import com.galdavio.pos.ui.components.pageInsets
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.shift.ZReportDialog
import com.galdavio.pos.ui.theme.GaldavioColors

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
    // Keyed on Unit, so the load runs when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.load() }
    // Outstanding-shortage count drives the red "Shortages to settle" link.
    // A failed fetch counts as zero.
    var shortageCount by remember { mutableIntStateOf(0) }
    LaunchedEffect(Unit) {
        if (onShortages != null) {
            // This runs once, on first composition. Refresh only reloads the view model, so the
            // count is not fetched again. A thrown call and a missing body both end as 0.
            shortageCount = runCatching { ApiClient.growth().shiftShortages().body()?.shortages?.size }
                .getOrNull() ?: 0
        }
    }
    val message = viewModel.message
    // Setting the message back to null once ToastOn has handled it lets the same text show again
    // on a later action.
    ToastOn(message) { viewModel.message = null }
    // Local UI state — which card is expanded, which dialog (if any) is open.
    var expandedId by remember { mutableStateOf<String?>(null) }
    var cashDropFor by remember { mutableStateOf<ReviewShiftDto?>(null) }
    var closeFor by remember { mutableStateOf<ReviewShiftDto?>(null) }
    // These two are separate states, so a report opened right after a close and one opened from a
    // row can each be dismissed alone.
    var zReportAfterClose by remember { mutableStateOf<ZReportResponse?>(null) }
    var viewZReport by remember { mutableStateOf<ZReportResponse?>(null) }
    // Holds the row when the owner has tapped "Charge to cashier" and
    // we're waiting on the confirm dialog. Cleared when dismissed or
    // acted on.
    var chargeShortFor by remember { mutableStateOf<ReviewShiftDto?>(null) }

    // A counter counts as open if it has either a single open shift or a non-empty list of open
    // shifts. A null list counts as empty.
    val openCount = viewModel.rows.count { it.openShift != null || !it.openShifts.isNullOrEmpty() }
    val scope = rememberCoroutineScope()
    // With no rows there is nothing to count, so a neutral subtitle is shown in place of "0
    // counters open of 0".
    val subtitle = when {
        viewModel.rows.isEmpty() -> "Cash in each drawer and the last closes"
        openCount == 1 -> "1 counter open of ${viewModel.rows.size}"
        else -> "$openCount counters open of ${viewModel.rows.size}"
    }

    // The dialogs are declared after this column, so they draw over the page.
    Column(modifier = modifier.fillMaxSize().background(GaldavioColors.background)) {
        ScreenHeader(
            title = "Counters & shifts",
            onBack = onBack,
            loading = viewModel.loading,
            subtitle = subtitle,
            trailing = {
                // Close-the-day entry, shown only when the caller passes a handler.
                if (onCloseDay != null) {
                    // onCloseDay is non-null inside this branch, so it is passed straight as the
                    // click handler.
                    OutlinedButton(
                        onClick = onCloseDay,
                        shape = RoundedCornerShape(10.dp),
                    ) { PosIcon(PosIcons.Logout, null, size = 14.dp); Spacer(Modifier.width(6.dp)); Text("Close the day", fontWeight = FontWeight.SemiBold) }
                }
                IconButton(onClick = { viewModel.load() }) { PosIcon(PosIcons.Refresh, "Refresh", tint = GaldavioColors.textSecondary) }
            },
        )

        Column(modifier = Modifier.fillMaxSize().pageInsets()) {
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

            // This hint also shows when loading failed. The error line above says why.
            if (viewModel.rows.isEmpty()) {
                EmptyHint(
                    title = "No counters yet",
                    body = "Counters appear here once the shop has one set up in Business setup. Pull again when online.",
                )
            } else {
                LazyColumn(contentPadding = PaddingValues(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Rows are keyed by counter id so expand state and scroll position follow the
                    // counter across reloads. Ids must be unique, because LazyColumn rejects
                    // duplicate keys.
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
            shift = shift, error = viewModel.error,
            onDismiss = { cashDropFor = null },
            onSave = { amount, reason -> viewModel.recordCashDrop(shift.id, amount, reason) },
            onSaved = { cashDropFor = null },
        )
    }
    // On success the close dialog is cleared before the report is set, so the two are never shown
    // together.
    closeFor?.let { shift ->
        CloseShiftDialog(
            shift = shift, error = viewModel.error,
            onDismiss = { closeFor = null },
            onSave = { cash, reason, charge -> viewModel.closeShift(shift.id, cash, reason, charge) },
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
        // The difference is negated so the title shows a positive amount for a shortfall: a
        // difference of -250 is shown as a charge of 250.
        val amount = -shift.differenceValue()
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
    // This is kept apart from zReportAfterClose so a report reopened from a row and one shown
    // right after a close are dismissed on their own.
    viewZReport?.let { report ->
        ZReportDialog(report = report, onDismiss = { viewZReport = null }, false)
    }
}
