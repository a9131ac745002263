/*
 * Runs the day close for a branch: it loads a day-close sheet through DayCloseViewModel, takes a
 * counted amount for every open drawer plus a float and a bank account, and works out the deposit
 * from them. Counts sit in a snapshot map keyed by shift id. The float and bank are held in
 * per-branch state seeded from SharedPreferences and written back when the close is confirmed. A
 * count column (CountStep, FloatStep and MatchStep, or ClosedDrawers once closed) and a summary
 * column (DayEndSheet and the close button) sit side by side or stacked. Closing passes through a
 * confirm dialog before viewModel.close, and after the close a drawer's Z report can be fetched
 * and shown again in ZReportDialog.
 */
package com.galdavio.pos.ui.counters

import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galdavio.pos.data.remote.DayCloseSheetDto
import com.galdavio.pos.data.remote.DayClosedShiftDto
import com.galdavio.pos.data.remote.DayDrawerDto
import com.galdavio.pos.data.remote.ZReportResponse
import com.galdavio.pos.ui.components.AccountField
import com.galdavio.pos.ui.components.ErrorLine
import com.galdavio.pos.ui.components.FigureList
import com.galdavio.pos.ui.components.FigureRow
import com.galdavio.pos.ui.components.GaldavioConfirmDialog
import com.galdavio.pos.ui.components.MoneyText
import com.galdavio.pos.ui.components.Panel
import com.galdavio.pos.ui.components.ScreenHeader
import com.galdavio.pos.ui.components.SectionHeader
import com.galdavio.pos.ui.components.StatusChip
import com.galdavio.pos.ui.components.StatusTone
import com.galdavio.pos.ui.components.inr
import com.galdavio.pos.ui.components.isWideScreen
import com.galdavio.pos.ui.components.pageInsets
import com.galdavio.pos.ui.i18n.Lang
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.shift.ZReportDialog
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.util.formatServerTime
import com.galdavio.pos.util.formatShopDay
import kotlin.math.abs
import kotlinx.coroutines.launch

/**
 * Null, empty or unparsable text all read as zero, so a field left blank adds nothing to a sum:
 * "12.5" gives 12.5, while "abc" and "" give 0.0.
 */
private fun money(v: String?): Double = v?.toDoubleOrNull() ?: 0.0

/**
 * Formats with Locale.US so the decimal separator is always a dot whatever the device locale, for
 * example 1500.5 becomes "1500.50"; these strings go to viewModel.close.
 */
private fun twoDp(v: Double): String = "%.2f".format(java.util.Locale.US, v)

/**
 * Close the day. Every open drawer is counted, the float to keep for tomorrow is set, and
 * the remainder is the deposit; when there is a deposit, the bank it goes to must be chosen.
 * Once the day is closed the screen shows what was recorded and lets each drawer's Z report
 * be printed again.
 *
 * The float left in the till and the bank the money is deposited to are remembered on the
 * device per branch, so the next close opens with them already in place.
 */
@Composable
fun DayCloseScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: DayCloseViewModel = viewModel()
) {
    // The preference file is read once per composition through remember, and the same prefs object
    // serves both the initial float and bank and the save on confirm.
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences("galdavio_day_close", 0) }
    // Keyed on Unit, load runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.load() }

    val sheet = viewModel.sheet
    val branchId = viewModel.branchId
    // With no branch yet, the preference keys fall back to "float:none" and "bank:none".
    val branchKey = branchId ?: "none"

    // Typed counts per shift id, kept as raw text so partial input such as "12." stays in the
    // field; remember has no key, so they survive recomposition until the close callback clears
    // them.
    val counts = remember { mutableStateMapOf<String, String>() }
    // Keyed on branchKey, so when branchId arrives or changes the float is re-read from that
    // branch's stored value instead of keeping the previous branch's text.
    var keepFloat by remember(branchKey) {
        mutableStateOf(
            prefs.getString("float:$branchKey", "") ?: ""
        )
    }
    // Also keyed on branchKey; starts as the stored bank id for the branch, or null if none was
    // saved.
    var bankId by remember(branchKey) {
        mutableStateOf(prefs.getString("bank:$branchKey", null))
    }
    // Set by the close button and cleared by either dialog action; while true the confirm dialog
    // is shown.
    var confirm by remember { mutableStateOf(false) }
    // The Z report being printed again; the dialog shows while it is set.
    var reprint by remember { mutableStateOf<ZReportResponse?>(null) }
    // Scope bound to this composable, used to fetch a Z report for reprinting without blocking
    // composition.
    val scope = rememberCoroutineScope()

    val drawers = sheet?.drawers ?: emptyList()
    val closed = sheet?.closed == true
    // Sums only the typed counts, with blank or bad entries counting as zero. Example: drawers
    // counted "3200" and "1800" give 5000.0.
    val countedTotal = drawers.sumOf { money(counts[it.shiftId]) }
    // The float as a number; blank text means keep nothing.
    val keep = money(keepFloat)
    // Once the day is closed the deposit is the one the sheet recorded; before that it is
    // the cash in hand plus what was counted, less the float kept back.
    val deposit = if (closed) money(sheet?.deposit)
        else maxOf(0.0, money(sheet?.cashInHand) + countedTotal - keep)
    val allCounted = drawers.all { counts[it.shiftId]?.toDoubleOrNull() != null }
    // The day can close only with a loaded, still-open sheet, no load in flight and every drawer
    // counted. A bank is required only when the deposit reaches half a paisa, so a deposit of
    // 0.004 needs no bank.
    val canClose = sheet != null && !closed && !viewModel.loading && allCounted &&
            (deposit < 0.005 || bankId != null)

    // The header stays outside the scrolling column so it does not scroll away.
    Column(modifier.fillMaxSize().background(GaldavioColors.background)) {
        // The subtitle names the branch and the shop day closing.
        val subtitle = listOf(sheet?.branchName.orEmpty(), formatShopDay(sheet?.day))
            .filter { it.isNotBlank() }
            .joinToString(" · ")
        // Example: branch name "Main" with a formatted day gives "Main · <day>"; if both parts are
        // blank the header gets null and shows no sub-line.
        ScreenHeader("Close the day", onBack, loading = viewModel.loading, branchSub = subtitle.ifBlank { null })

        Column(
            pageInsets(Modifier.fillMaxSize().verticalScroll(rememberScrollState()))
                .padding(vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Without a sheet only the error line is drawn; return@Column leaves the scroll
            // column's content early, but the dialogs below are still composed.
            if (sheet == null) {
                ErrorLine(viewModel.error)
                return@Column
            }

            // The closed banner falls back to "Day closed by …" when the close time cannot be
            // formatted, and to "the manager" when no name is recorded.
            if (closed) {
                Panel {
                    val at = formatServerTime(sheet.closedAt, "h:mm a").lowercase()
                    val by = sheet.closedBy?.takeIf { it.isNotBlank() } ?: "the manager"
                    Text(
                        if (at.isBlank()) "Day closed by $by" else "Closed at $at by $by",
                        color = GaldavioColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold
                    )
                    // The deposit line appears only when a destination is recorded, and it uses
                    // the sheet's recorded deposit.
                    if (!sheet.depositTo.isNullOrBlank()) {
                        Text("${inr(money(sheet.deposit))} deposited to ${sheet.depositTo}", color = GaldavioColors.textSecondary, fontSize = 13.sp)
                    }
                }
            }

            // While the day is open: count first, then the float, because the deposit is the
            // remainder of the count. Once closed, the drawers are listed for reprinting.
            val countView: @Composable () -> Unit = {
                if (closed) {
                    // The print callback fetches the report off the composition; its result lands
                    // in reprint, which opens the dialog further down.
                    ClosedDrawers(sheet) { shiftId ->
                        scope.launch { reprintZReport(viewModel, shiftId) { reprint = it } }
                    }
                } else {
                    // Every drawer has to be counted before the day can close.
                    CountStep(sheet, counts, countedTotal)
                    // FloatStep gets both the raw float text for editing and the parsed numbers,
                    // so its figure list matches the deposit computed above.
                    FloatStep(
                        keepFloat = keepFloat, onFloat = { keepFloat = it },
                        bankId = bankId, onBank = { bankId = it },
                        deposit = deposit, atShop = money(sheet.cashInHand),
                        counted = countedTotal, keep = keep
                    )
                    // A missing waiting map is treated as nothing pending, so MatchStep shows the
                    // matched chip.
                    MatchStep(sheet.waiting ?: emptyMap())
                }
            }
            // DayEndSheet gets the deposit computed here, so before the close it follows the live
            // counts and afterwards it shows the recorded figure.
            val summaryView: @Composable () -> Unit = {
                DayEndSheet(sheet, deposit = deposit)
                // Sales rung up after the close are not in this sheet.
                val after = sheet.soldAfterClose
                if (closed && (after?.bills ?: 0) > 0) {
                    // This note appears only after the close and only when at least one bill was
                    // rung after it; missing totals read as zero through money.
                    Text(
                        "Sold after the close: ${after?.bills} bills · ${inr(money(after?.total))} " +
                            "(cash ${inr(money(after?.cash))}). They are in the books and today's " +
                            "Bills, not in this sheet.",
                        color = GaldavioColors.textSecondary, fontSize = 12.sp
                    )
                }
                if (!closed) {
                    // The view model's error sits right above the button, so a failed load or
                    // close shows next to the action.
                    ErrorLine(viewModel.error)
                    // The button only opens the confirm dialog; the actual close happens in the
                    // dialog's onConfirm.
                    Button(
                        onClick = { confirm = true },
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                        enabled = canClose,
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(GaldavioColors.primaryBlue, MaterialTheme.colorScheme.onPrimary)
                    ) {
                        Text("Close the day", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }

            // One column where the screen is narrow, the two side by side where there is room.
            if (isWideScreen()) {
                // On wide screens each column gets weight 1f, so both halves share the width
                // equally and align to the top.
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) { countView() }
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) { summaryView() }
                }
            } else {
                // On narrow screens the summary stacks under the counting steps inside the same
                // scroll.
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) { countView() }
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) { summaryView() }
            }
        }
    }

    // The dialog reads the deposit of the current composition, so its message matches the figure
    // on screen. Non-breaking spaces keep the formatted amount from wrapping across lines.
    if (confirm) {
        // Says what is closed and what goes to the bank.
        GaldavioConfirmDialog(
            title = "Close the day?",
            message = if (deposit >= 0.005) {
                "Every drawer is closed with the count you entered and " +
                    inr(deposit).replace(" ", "\u00A0") + " goes to the bank."
            } else {
                "Every drawer is closed with the count you entered."
            },
            onDismiss = { confirm = false },
            onConfirm = {
                confirm = false
                // Remember the float and the bank for this branch's next close.
                prefs.edit()
                    .putString("float:$branchKey", keepFloat)
                    .putString("bank:$branchKey", bankId)
                    .apply()
                viewModel.close(
                    drawers.associate { it.shiftId to twoDp(money(counts[it.shiftId])) },
                    twoDp(keep),
                    bankId
                ) { counts.clear() }
            },
            confirmLabel = "Close the day"
        )
    }

    // Dismissing clears reprint, which removes the dialog; a new print tap replaces the report
    // shown.
    reprint?.let { report ->
        ZReportDialog(report, { reprint = null }, false)
    }
}

// State accessors for the float, bank, confirm and reprint values of the day-close screen,
// plus the handler that saves the float and bank per branch and closes the day.
// Helpers used here:
// private fun money(v: String?): Double
// private fun twoDp(v: Double): String
private fun getKeepFloat(keepFloat: MutableState<String>): String = keepFloat.value

/**
 * These accessors read and write through MutableState, so Compose sees each change as a state
 * write.
 */
private fun setKeepFloat(keepFloat: MutableState<String>, value: String) {
    keepFloat.value = value
}

private fun getBankId(bankId: MutableState<String?>): String? = bankId.value

private fun setBankId(bankId: MutableState<String?>, value: String?) {
    bankId.value = value
}

private fun getConfirm(confirm: MutableState<Boolean>): Boolean = confirm.value

private fun setConfirm(confirm: MutableState<Boolean>, value: Boolean) {
    confirm.value = value
}

private fun getReprint(reprint: MutableState<ZReportResponse?>): ZReportResponse? = reprint.value

/**
 * Unlike the other accessors this one is internal, so other files in the same module can call it.
 */
internal fun setReprint(reprint: MutableState<ZReportResponse?>, value: ZReportResponse?) {
    reprint.value = value
}

// ── Logic ────────────────────────────────────────────────────────────

private fun confirmDayClose(
    prefs: android.content.SharedPreferences, branchKey: String,
    viewModel: DayCloseViewModel, drawers: List<DayDrawerDto>, keep: Double,
    confirm: MutableState<Boolean>, keepFloat: MutableState<String>,
    bankId: MutableState<String?>, counts: SnapshotStateMap<String, String>,
) {
    // The dialog flag is cleared first, then the float is saved, and then the close is sent. Here
    // the bank is written only when one is chosen, so an earlier stored bank stays in place when
    // the deposit needed none.
    setConfirm(confirm, false)
    prefs.edit()
        .putString("float:$branchKey", getKeepFloat(keepFloat))
        .also { if (getBankId(bankId) != null) it.putString("bank:$branchKey", getBankId(bankId)) }
        .apply()
    viewModel.close(
        drawers.associate { it.shiftId to twoDp(money(counts[it.shiftId])) },
        twoDp(keep), getBankId(bankId),
    ) { counts.clear() }
}

// Lays out the per-drawer counting rows and the cash total.
@Composable
private fun CountStep(sheet: DayCloseSheetDto, counts: MutableMap<String, String>, countedTotal: Double) {
    // Counting rows come from the sheet's drawer list, while the values come from and go into the
    // shared counts map, so the parent's total and readiness check see every keystroke.
    Panel {
        SectionHeader("1. Count each drawer")
        val drawers = sheet.drawers ?: emptyList()
        // With no open drawers only this message shows, and the cash total row further down is
        // skipped.
        if (drawers.isEmpty()) {
            Text("No drawer is open. Nothing to count.", color = GaldavioColors.textSecondary, fontSize = 13.sp)
        }
        // The divider goes before every row except the first, so it only separates rows.
        drawers.forEachIndexed { i, d ->
            if (i > 0) HorizontalDivider(Modifier.padding(vertical = 6.dp), color = GaldavioColors.border)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(d.counter.ifBlank { "Counter" }, color = GaldavioColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    // If the start time cannot be formatted the "Since" part is dropped, and the
                    // joined line below shows just the cashier.
                    val since = formatServerTime(d.startTime, "d MMM, h:mm a").let { if (it.isBlank()) "" else "Since $it" }
                    val cashier = d.cashier.ifBlank { "Cashier" }
                    Text(listOf(cashier, since).filter { it.isNotBlank() }.joinToString(" · "), color = GaldavioColors.textSecondary, fontSize = 12.sp)
                }
                // The chip appears only when leftOpen is true; null counts as not left open.
                if (d.leftOpen == true) StatusChip("Left open", StatusTone.Warn)
            }
            Row(Modifier.fillMaxWidth().padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Expected", color = GaldavioColors.textSecondary, fontSize = 11.sp)
                    MoneyText(money(d.expected), fontSize = 15.sp)
                }
                // Only digits and dots are kept, so pasting "₹1,200" stores "1200"; the field is
                // read through the shift id, so rows never share a value.
                OutlinedTextField(
                    value = counts[d.shiftId] ?: "", onValueChange = { counts[d.shiftId] = it.filter { c -> c.isDigit() || c == '.' } },
                    label = { Text("Counted") },
                    singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    modifier = Modifier.weight(1.2f), shape = RoundedCornerShape(10.dp),
                )
            }
            // The difference row appears only once the entry parses to a number.
            val counted = counts[d.shiftId]?.toDoubleOrNull()
            if (counted != null) {
                // Example: expected 1200 and counted 1180 give -20, shown with a state tone; any
                // gap under half a paisa shows the Matched chip instead.
                val diff = counted - money(d.expected)
                Row(Modifier.fillMaxWidth().padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Difference", color = GaldavioColors.textSecondary, fontSize = 13.sp, modifier = Modifier.weight(1f))
                    if (abs(diff) < 0.005) StatusChip("Matched", StatusTone.Ok)
                    else MoneyText(diff, stateTone = true)
                }
            }
        }
        if (drawers.isNotEmpty()) {
            // Only the total row is passed, labelled as the cash from the drawers; it is the same
            // countedTotal the deposit is built from.
            FigureList(rows = emptyList(), total = FigureRow("Cash from the drawers", countedTotal))
        }
    }
}

// Draws the UPI and card matching step; amounts below half a paisa count as settled.
@Composable
private fun MatchStep(waiting: Map<String, String>) {
    com.galdavio.pos.ui.components.Panel {
        com.galdavio.pos.ui.components.SectionHeader("3. Match UPI and card")
        // Reads the "upi" and "card" keys; a missing or unparsable value is zero and counts as
        // matched.
        val upi = money(waiting["upi"])
        val card = money(waiting["card"])
        Column(
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Each pending amount gets its own warning chip, so both can show together.
            if (upi >= 0.005)
                com.galdavio.pos.ui.components.StatusChip("UPI waiting to reach the bank (all days) ${inr(upi)}",
                    com.galdavio.pos.ui.components.StatusTone.Warn)
            if (card >= 0.005)
                com.galdavio.pos.ui.components.StatusChip("Card waiting to reach the bank (all days) ${inr(card)}",
                    com.galdavio.pos.ui.components.StatusTone.Warn)
            // The matched chip shows only when both amounts are under the threshold; for example
            // upi 0.004 and card 0 qualify.
            if (upi < 0.005 && card < 0.005)
                com.galdavio.pos.ui.components.StatusChip("UPI and card matched",
                    com.galdavio.pos.ui.components.StatusTone.Ok)
        }
    }
}

/**
 * Draws the day-end figures in three blocks: the sales split with the sheet's own total as the
 * headline, then credit collected, paid out, refunds and short or extra, then the deposit passed
 * in by the caller. Totals come from the sheet and are not re-summed, and a missing sales object
 * shows zeros throughout.
 */
@Composable
private fun DayEndSheet(sheet: DayCloseSheetDto, deposit: Double) {
    val s = sheet.sales
    com.galdavio.pos.ui.components.Panel {
        com.galdavio.pos.ui.components.SectionHeader("Day-end sheet")
        com.galdavio.pos.ui.components.FigureList(
            listOf(
                com.galdavio.pos.ui.components.FigureRow("Cash sales", money(s?.cash)),
                com.galdavio.pos.ui.components.FigureRow("UPI", money(s?.upi)),
                com.galdavio.pos.ui.components.FigureRow("Card", money(s?.card)),
                com.galdavio.pos.ui.components.FigureRow("Sold on credit", money(s?.credit)),
            ),
            total = com.galdavio.pos.ui.components.FigureRow("Sales", money(s?.total)), totalHero = true,
        )
        Spacer(Modifier.height(8.dp))
        com.galdavio.pos.ui.components.FigureList(
            listOf(
                com.galdavio.pos.ui.components.FigureRow("Credit collected", money(sheet.cashCollected)),
                com.galdavio.pos.ui.components.FigureRow("Paid out", money(sheet.paidOut)),
                com.galdavio.pos.ui.components.FigureRow("Cash refunds", money(sheet.refunds)),
                com.galdavio.pos.ui.components.FigureRow("Cash short or extra", money(sheet.shortExcess), bold = true),
            ),
        )
        Spacer(Modifier.height(4.dp))
        com.galdavio.pos.ui.components.FigureList(emptyList(),
            total = com.galdavio.pos.ui.components.FigureRow("To deposit", deposit, bold = true))
    }
}

/**
 * Draws the list of closed drawers, each with its counter, times, cashier,
 * counted amount and difference, and a button to print it.
 */
@Composable
private fun ClosedDrawers(sheet: DayCloseSheetDto, onPrint: (String) -> Unit) {
    // Lists the sheet's closedToday entries, or nothing when it is null.
    Panel {
        SectionHeader("Counters closed")
        (sheet.closedToday ?: emptyList<DayClosedShiftDto>()).forEachIndexed { i, c ->
            if (i > 0) {
                HorizontalDivider(color = GaldavioColors.border, modifier = Modifier.padding(vertical = 6.dp))
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(
                        c.counter.ifBlank { "Counter" },
                        color = GaldavioColors.textPrimary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Cashier, close time and, for drawers opened on an earlier day, the start date.
                    val closedAt = formatServerTime(c.endTime, "h:mm a").lowercase()
                        .takeIf { it.isNotBlank() }?.let { Lang.tr("closed $it") }
                    // A start date is added only when earlierDay is true and the start time
                    // formats.
                    val fromDay = if (c.earlierDay == true)
                        formatServerTime(c.startTime, "d MMM").takeIf { it.isNotBlank() }
                            ?.let { Lang.tr("from $it") }
                    else null
                    // listOfNotNull drops the missing close time and start date, and the blank
                    // filter drops an empty cashier, so no stray separators appear.
                    Text(
                        listOfNotNull(c.cashier, closedAt, fromDay)
                            .filter { it.isNotBlank() }
                            .joinToString(" · "),
                        color = GaldavioColors.textSecondary,
                        fontSize = 12.sp,
                    )
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Text("Counted ${inr(money(c.counted))}", color = GaldavioColors.textSecondary, fontSize = 12.sp)
                        // The difference comes from the sheet as recorded and is not recomputed
                        // from counted and expected.
                        val diff = money(c.difference)
                        if (abs(diff) < 0.005) StatusChip("Matched", StatusTone.Ok)
                        else MoneyText(diff, fontSize = 12.sp, stateTone = true)
                    }
                }
                // Hands the drawer's shift id to onPrint.
                OutlinedButton(
                    onClick = { onPrint(c.shiftId) },
                    shape = RoundedCornerShape(10.dp),
                ) {
                    // Tapping anywhere on the button, icon or label passes the drawer's shift id
                    // to onPrint.
                    Icon(
                        Icons.Filled.Print,
                        null,
                        tint = GaldavioColors.selectedRowAccent,
                        modifier = Modifier.size(16.dp),
                    )
                    Spacer(Modifier.width(4.dp))
                    Text("Summary", fontSize = 12.sp)
                }
            }
        }
    }
}

// Second step of closing the day: how much cash stays at the till, which bank account gets the
// rest, and the figures that lead to the amount to deposit.
@Composable
private fun FloatStep(keepFloat: String, onFloat: (String) -> Unit, bankId: String?, onBank: (String) -> Unit, deposit: Double, atShop: Double, counted: Double, keep: Double) {
    // The float and bank are not held here; every change is passed up through onFloat and onBank,
    // and the parent recomputes the deposit.
    Panel {
        SectionHeader("2. Keep a float, deposit the rest")
        // Only digits and the decimal point are passed on.
        OutlinedTextField(keepFloat, { v -> onFloat(v.filter { it.isDigit() || it == '.' }) }, Modifier.fillMaxWidth(), label = { Text("Money to keep at the till for tomorrow") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true, shape = RoundedCornerShape(10.dp))
        // The chosen account id comes back through onBank and becomes the bankId that canClose and
        // the close call use.
        AccountField("Deposit to", "BANK", bankId, onBank, placeholder = "Choose bank account")
        // The rows follow the deposit formula, but the total is the clamped deposit. Example: shop
        // cash 0, counted 1000, keep 1500 shows "= To deposit" as 0, not -500.
        FigureList(listOf(
            FigureRow("Cash at the shop (not in drawers)", atShop),
            FigureRow("+ Counted in drawers", counted),
            FigureRow("− Keep for tomorrow", keep),
        ), modifier = Modifier.padding(top = 4.dp), total = FigureRow("= To deposit", deposit), false)
    }
}
