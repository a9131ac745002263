/*
 * Shows the reconciliation figures for open shifts without letting the user edit them.
 * CountersReviewScreen collects every view-model flow and picks one body: a loading indicator, an
 * error, an empty notice or ReviewContent. ReviewContent lays out the shift picker, the main-shift
 * card and SubShiftsBlock, and ShiftCard and AmountRow turn label and cents pairs into rows. Taps
 * on pills, the refresh button and the close button call back into the view model. The new state
 * then returns through collectAsState, so the composables keep no copies of shift data.
 */
package com.galdavio.pos.ui.counters

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.data.remote.ReviewShiftDto
import com.galdavio.pos.data.remote.ReviewShiftSummaryDto
import com.galdavio.pos.ui.components.*
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.*
import kotlinx.coroutines.launch

/**
 * The "Counters" review sub-screen — a read-only view of the reconciliation numbers
 * that the mobile app cannot clear on its own. Pick an open shift; the backend resolves
 * the opening cash, the drawer sub-total, card totals, and the expected drawer.
 *
 * No left padding on the outer column: ScreenHeader owns its own 30dp padding so it
 * lines up with the headers on Customers / Products / etc. Content sections wrap in
 * their own horizontal Modifiers when they need them.
 */
@Composable
fun CountersReviewScreen(
    onBack: () -> Unit,
    vm: CountersReviewViewModel = ViewModelFactories.countersReview(),
) {
    // The host state is remembered so that queued snackbar messages survive recomposition;
    // messages are shown from coroutines because showSnackbar suspends.
    val snackbar = remember { androidx.compose.material3.SnackbarHostState() }
    // This scope is tied to the composition, so a pending snackbar coroutine is cancelled when the
    // screen leaves. It is needed because closeSelectedSubShift reports back through a plain
    // lambda that cannot suspend.
    val coroutineScope = androidx.compose.runtime.rememberCoroutineScope()
    var pendingSubClose by androidx.compose.runtime.remember {
        androidx.compose.runtime.mutableStateOf<String?>(null)
    }

    // innerPadding is applied to the content column so the body starts below the top bar and is
    // not drawn under it.
    androidx.compose.material3.Scaffold(
        topBar = {
            SubScreenTopBar(title = "Counters", onBack = onBack)
        },
        snackbarHost = { androidx.compose.material3.SnackbarHost(hostState = snackbar) },
    ) { innerPadding ->
        Column(
            Modifier
                .padding(innerPadding)
                .fillMaxSize()
                .background(GaldavioColors.bgPage),
        ) {
    // Each delegated collectAsState subscribes to one view-model flow and recomposes this body
    // whenever that value changes.
    val shifts by vm.shifts.collectAsState()
    val selected by vm.selected.collectAsState()
    val summary by vm.summary.collectAsState()
    val subShifts by vm.subShifts.collectAsState()
    val selectedSubId by vm.selectedSubId.collectAsState()
    val subSummary by vm.subSummary.collectAsState()
    val loading by vm.loading.collectAsState()
    val error by vm.error.collectAsState()

    Column(Modifier.fillMaxWidth()) {
        androidx.compose.foundation.layout.Spacer(Modifier.height(GaldavioTheme.spacing.lg))

        // Back arrow + title + refresh — same pattern as CustomersScreen.
        ScreenHeader(
            title = "Counters",
            onBack = onBack,
            actions = {
                androidx.compose.foundation.layout.Spacer(Modifier.width(GaldavioTheme.spacing.md))
                IconButton(onClick = { vm.refresh() }, enabled = !loading) {
                    // The button is disabled while loading is true, so a second refresh cannot
                    // start before the first one finishes.
                    Icon(Icons.Default.Refresh, contentDescription = "Refresh")
                }
            },
        )

        // The first matching branch wins. The full-screen loading and error states appear only
        // while there is no shift list yet. For example, with loading true and two shifts already
        // present, the else branch runs and a refresh keeps the list visible, passing loading down
        // only as busy.
        when {
            loading && shifts.isEmpty() -> Box(
                Modifier.padding(horizontal = Spacing.xxl),
            ) { LoadingState() }

            // error is a delegated property, so Kotlin will not smart-cast it; the !! relies on
            // the null check in this branch's own condition. An error that arrives while shifts
            // exist falls through to ReviewContent, which shows it as an ErrorLine.
            error != null && shifts.isEmpty() -> Box(
                Modifier.padding(horizontal = Spacing.xxl),
            ) {
                ErrorState(message = error!!, onRetry = { vm.refresh() })
            }

            // This branch is reached only when the list is empty with no load running and no
            // error.
            shifts.isEmpty() -> Box(Modifier.padding(horizontal = Spacing.xxl)) {
                EmptyState(
                    title = "No open shifts",
                    description = "There is no shift to reconcile right now. Open one from the POS to start the day.",
                )
            }

            else -> ReviewContent(
                shifts = shifts,
                selected = selected,
                onSelect = { vm.selectShift(it) },
                summary = summary,
                subShifts = subShifts,
                selectedSubId = selectedSubId,
                onSubSelect = { vm.selectSubShift(it) },
                subSummary = subSummary,
                error = error,
                busy = loading,
                onPaidOut = { cents, reason -> vm.recordPaidOut(cents, reason) },
                onCashDrop = { cents, reason -> vm.recordCashDrop(cents, reason) },
                onCloseSubShift = {
                    pendingSubClose = null
                    vm.closeSelectedSubShift { result ->
                        coroutineScope.launch {
                            // result is a Kotlin Result. On failure the exception's own message is
                            // shown, and the fixed fallback text is used only when that message is
                            // null.
                            if (result.isSuccess) {
                                snackbar.showSnackbar("Sub-shift closed")
                            } else {
                                snackbar.showSnackbar(
                                    result.exceptionOrNull()?.message ?: "Couldn't close the sub-shift",
                                )
                            }
                        }
                    }
                },
            )
        }
    }
        }
    }
}

@Composable
private fun ReviewContent(
    shifts: List<ReviewShiftDto>,
    selected: ReviewShiftDto?,
    onSelect: (String?) -> Unit,
    summary: ReviewShiftSummaryDto?,
    subShifts: List<ReviewShiftDto>,
    selectedSubId: String?,
    onSubSelect: (String?) -> Unit,
    subSummary: ReviewShiftSummaryDto?,
    error: String?,
    busy: Boolean,
    onPaidOut: (Long, String?) -> Unit,
    onCashDrop: (Long, String?) -> Unit,
    onCloseSubShift: () -> Unit,
) {
    // Paid out / cash drop belong to the drawer → only on a cash-counter main shift
    // that has no open sub-shift. Close applies to the selected open sub-shift.
    val canMoneyAction = selected != null && selected.isCashCounter && selected.openSubShiftId == null
    val canCloseSub = selectedSubId != null
    val spacing = GaldavioTheme.spacing

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
    ) {
        // ── Shift picker — wrapped in horizontal padding so the body items align to
        // the GaldavioCard edges the way every other body in the app does.
        Column(Modifier.padding(horizontal = spacing.xxl)) {
            Eyebrow("Shift")
            Spacer(Modifier.height(spacing.sm))
            // With exactly one shift, the shift is selected during composition. Comparing ids
            // makes onSelect fire only while the selection differs, so later recompositions do not
            // call the view model again.
            if (shifts.size == 1) {
                // Labels fall back when data is missing: an empty counter, a null cashier and
                // three items give "Shift · — · 3 items".
                val only = shifts.first()
                if (selected?.id != only.id) onSelect(only.id)
                // onClick is null, so the single pill cannot be tapped; there is nothing else to
                // choose.
                GaldavioPill(
                    label = "${only.counter.ifEmpty { "Shift" }} · ${only.cashier ?: "—"} · ${only.itemCount} items",
                    onClick = null,
                )
            } else {
                // The pills scroll sideways instead of wrapping, and the remembered scroll state
                // keeps the offset across recompositions.
                Row(Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
                    shifts.forEachIndexed { idx, sh ->
                        val isActive = sh.id == selected?.id
                        GaldavioPill(
                            label = "${sh.counter.ifEmpty { "Shift" }} · ${sh.cashier ?: "—"} · ${sh.itemCount} items",
                            selected = isActive,
                            onClick = { onSelect(sh.id) },
                        )
                        // Spacers go only between pills, so three shifts get two spacers and there
                        // is none after the last pill.
                        if (idx != shifts.lastIndex) Spacer(Modifier.width(spacing.md))
                    }
                }
            }
        }

        // ── Section A — this shift ────────────────────────────────────────────
        // Eyebrow + GaldavioCard both live as peers of Column(xxl) so the eyebrow
        // starts AT the card's left edge with no extra indent — same rhythm the
        // CRM Retention / VIPs / Products cards use.
        if (summary != null) {
            Column(Modifier.padding(horizontal = spacing.xxl)) {
                // Only the eyebrow is wrapped in padding here, because ShiftCard applies its own
                // xxl horizontal padding.
                Eyebrow("This shift · ${summary.counter.ifEmpty { "Shift" }} · ${summary.cashier ?: "—"}")
            }
            Spacer(Modifier.height(spacing.sm))
            // The rows are built in order. Opening cash and expected drawer appear only for cash
            // counters. Returns, vouchers and set-off are left out when zero, while Sales and
            // Total always appear. For example, a cash counter with no returns, one card entry and
            // no vouchers or set-off gives five rows: Opening cash, Sales, Expected drawer, Card,
            // Total.
            ShiftCard(summary, rows = buildList {
                if (summary.isCashCounter) add("Opening cash" to summary.openingCashCents)
                add("Sales" to summary.salesCents)
                // Returns are negated so that the card shows them as a deduction; 500 in returns
                // is displayed from -500.
                if (summary.returnsCents != 0L) add("Returns" to -summary.returnsCents)
                if (summary.isCashCounter) add("Expected drawer" to summary.expectedDrawerCents)
                // Each card entry becomes its own row, in the order the collection iterates, with
                // the method passed through methodLabel.
                summary.cardCents.forEach { (method, amount) ->
                    add("Card · ${methodLabel(method)}" to amount)
                }
                if (summary.vouchersCents != 0L) add("Vouchers" to summary.vouchersCents)
                if (summary.setoffCents != 0L) add("Set-off" to summary.setoffCents)
                add("Total" to summary.totalCents)
            })

            // ── Sub-shifts — directed by the payment area, never "layaway" ────
            // (Pay-outs / cash drops open + close inside the Cash
            // payment modal, not here — this card only manages. The modes are
            // state, not action sessions, so a delegated shift can show its card
            // before anyone shows up to close it, like the real day.)
            Spacer(Modifier.height(spacing.xxl))
            Column(Modifier.padding(horizontal = spacing.xxl)) {
                Eyebrow("Sub-shifts")
            }
            Spacer(Modifier.height(spacing.sm))
            // canAct is true whenever the sub-shift list is non-empty, so the close button's
            // enabled state depends only on that list.
            SubShiftsBlock(
                subShifts = subShifts,
                selectedSubId = selectedSubId,
                onSubSelect = onSubSelect,
                subSummary = subSummary,
                canAct = subShifts.isNotEmpty(),
                onCloseSubShift = onCloseSubShift,
            )
        } else {
            // With no summary, the sub-shift section is not rendered at all; only this placeholder
            // is shown.
            Box(Modifier.padding(horizontal = spacing.xxl)) {
                EmptyState(
                    title = "Pick a shift",
                    description = "No open shifts — close one to show its sales here.",
                )
            }
        }

        // Errors that occur after shifts have loaded are shown here, under the content, because
        // the screen-level ErrorState appears only while the list is empty.
        if (error != null) {
            Spacer(Modifier.height(spacing.md))
            Box(Modifier.padding(horizontal = spacing.xxl)) { ErrorLine(error) }
        }

        Spacer(Modifier.height(spacing.xxl))
    }
}

@Composable
private fun SubShiftsBlock(
    subShifts: List<ReviewShiftDto>,
    selectedSubId: String?,
    onSubSelect: (String?) -> Unit,
    subSummary: ReviewShiftSummaryDto?,
    canAct: Boolean,
    onCloseSubShift: () -> Unit,
) {
    val spacing = GaldavioTheme.spacing

    Column(Modifier.padding(horizontal = spacing.xxl)) {
        // With no sub-shifts, a muted line replaces the pills, but the description and
        // close-button row below are still rendered.
        if (subShifts.isEmpty()) {
            Text(
                "No open sub-shifts.",
                style = GaldavioTypography.bodyTextSecondary,
                color = GaldavioColors.textMuted,
            )
        } else {
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                subShifts.forEachIndexed { idx, s ->
                    GaldavioPill(
                        label = s.counter.ifEmpty { "Sub-shift" },
                        selected = s.id == selectedSubId,
                        onClick = { onSubSelect(s.id) },
                    )
                    if (idx != subShifts.lastIndex) Spacer(Modifier.width(spacing.md))
                }
            }
        }

        Spacer(Modifier.height(spacing.sm))
        Row(verticalAlignment = Alignment.CenterVertically) {
            GaldavioText(style = GaldavioTypography.sectionDescription, color = GaldavioColors.textMuted) {
                Text("Nora pay-outs and Sam cash drops start inside the Cash payment button.")
            }
            Spacer(Modifier.width(spacing.md))
            // The button only forwards to onCloseSubShift; the screen asks the view model to close
            // the selected sub-shift and reports the outcome in a snackbar.
            Button(onClick = onCloseSubShift, enabled = canAct) {
                Text("Close sub-shift")
            }
        }
    }

    // Unlike the main card, the sub-shift card always shows all seven rows, zeros included.
    // Deductions are negated: returns, drop, and the sum of the two paid-out fields, so paid-out
    // values of 300 and 200 show as -500.
    if (subSummary != null) {
        Spacer(Modifier.height(spacing.md))
        Box(Modifier.padding(horizontal = spacing.xxl)) {
            ShiftCard(
                s = subSummary,
                rows = listOf(
                    "Opening" to subSummary.openingCashCents,
                    "Sales" to subSummary.salesCents,
                    "Cash returns" to -subSummary.returnsCents,
                    "Tendered" to subSummary.tenderedCents,
                    "Paid out" to -(subSummary.paidOutToLeoCents + subSummary.paidOutCents),
                    "Drop" to -subSummary.dropCents,
                    "To pay" to subSummary.toPayCents,
                ),
            )
        }
    }
}

/**
 * Rows are drawn in the order given, with a divider between neighbours but none after the last.
 * Bold styling is chosen by matching the label text, so renaming "Total" or "Expected drawer"
 * drops the emphasis, and the sub-shift "To pay" row is never emphasized.
 */
@Composable
private fun ShiftCard(
    s: ReviewShiftSummaryDto,
    rows: List<Pair<String, Long>>,
) {
    val spacing = GaldavioTheme.spacing
    GaldavioCard(
        modifier = Modifier.fillMaxWidth().padding(horizontal = spacing.xxl),
    ) {
        // AmountRow is a RowScope extension, so it can only be called where a RowScope receiver is
        // in scope, which the card's content lambda supplies.
        rows.forEachIndexed { idx, (label, value) ->
            val isTotal = label == "Total" || label == "Expected drawer"
            AmountRow(
                label = label,
                valueCents = value,
                emphasize = isTotal,
            )
            if (idx != rows.lastIndex) {
                GaldavioDivider()
            }
        }
    }
}

/**
 * The label takes weight(1f), filling the free width and pushing the amount to the row's end. Only
 * emphasized labels switch to the mono style and primary colour, and the amount always uses the
 * pill-label style.
 */
@Composable
private fun RowScope.AmountRow(
    label: String,
    valueCents: Long,
    emphasize: Boolean,
) {
    val spacing = GaldavioTheme.spacing
    GaldavioText(
        style = if (emphasize) GaldavioTextStyle.BodyMono else GaldavioTypography.bodyTextSecondary,
        color = if (emphasize) GaldavioColors.textPrimary else GaldavioColors.textSecondary,
        modifier = Modifier.weight(1f),
    ) {
        Text(label)
    }
    GaldavioText(
        style = GaldavioTypography.pillLabel,
        color = GaldavioColors.textPrimary,
    ) {
        // The signed cents value is passed unchanged, so the negated deduction rows reach
        // formatCents as negative numbers.
        Text(formatCents(valueCents))
    }
}
