package com.galdavio.pos.ui.counters

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galdavio.pos.data.remote.ZReportResponse
import com.galdavio.pos.ui.components.ErrorLine
import com.galdavio.pos.ui.components.GaldavioConfirmDialog
import com.galdavio.pos.ui.components.Panel
import com.galdavio.pos.ui.components.ScreenHeader
import com.galdavio.pos.ui.components.inr
import com.galdavio.pos.ui.components.isWideScreen
import com.galdavio.pos.ui.components.pageInsets
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.shift.ZReportDialog
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.util.formatServerTime
import com.galdavio.pos.util.formatShopDay
import kotlinx.coroutines.launch

/**
 * A null, blank or unparseable amount reads as 0.0, so partly typed fields still give a total.
 */
private fun money(v: String?): Double = v?.toDoubleOrNull() ?: 0.0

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
    val context = LocalContext.current
    // Mode 0 is private to this app.
    val prefs = remember { context.getSharedPreferences("galdavio_day_close", 0) }
    // Loads once each time the screen enters composition, not on every recomposition.
    LaunchedEffect(Unit) { viewModel.load() }

    val sheet = viewModel.sheet
    val branchId = viewModel.branchId
    // "none" keeps the preference keys well formed before a branch is known. Keying the float and
    // bank state on it reloads them from the preferences when the branch changes.
    val branchKey = branchId ?: "none"

    // Counts are keyed by shift id and live only as long as the screen does; they are never saved.
    val counts = remember { mutableStateMapOf<String, String>() }
    var keepFloat by remember(branchKey) {
        mutableStateOf(
            prefs.getString("float:$branchKey", "") ?: ""
        )
    }
    var bankId by remember(branchKey) {
        mutableStateOf(prefs.getString("bank:$branchKey", null))
    }
    var confirm by remember { mutableStateOf(false) }
    // The Z report being printed again; the dialog shows while it is set.
    var reprint by remember { mutableStateOf<ZReportResponse?>(null) }
    val scope = rememberCoroutineScope()

    val drawers = sheet?.drawers ?: emptyList()
    val closed = sheet?.closed == true
    val countedTotal = drawers.sumOf { money(counts[it.shiftId]) }
    val keep = money(keepFloat)
    // Once the day is closed the deposit is the one the sheet recorded; before that it is
    // the cash in hand plus what was counted, less the float kept back.
    val deposit = if (closed) money(sheet?.deposit)
        else maxOf(0.0, money(sheet?.cashInHand) + countedTotal - keep)
    // A blank or unparseable count fails this check even though it adds 0 to the total. With no
    // drawers the check is true, because all() on an empty list is true.
    val allCounted = drawers.all { counts[it.shiftId]?.toDoubleOrNull() != null }
    // A deposit under 0.005 counts as nothing to deposit, so a bank is only required when money
    // actually goes to the bank. The confirm dialog uses the same cut-off to decide whether it
    // mentions the bank.
    val canClose = sheet != null && !closed && !viewModel.loading && allCounted &&
            (deposit < 0.005 || bankId != null)

    Column(modifier.fillMaxSize().background(GaldavioColors.background)) {
        // The subtitle names the branch and the shop day closing.
        val subtitle = listOf(sheet?.branchName.orEmpty(), formatShopDay(sheet?.day))
            .filter { it.isNotBlank() }
            .joinToString(" · ")
        ScreenHeader("Close the day", onBack, loading = viewModel.loading, branchSub = subtitle.ifBlank { null })

        Column(
            pageInsets(Modifier.fillMaxSize().verticalScroll(rememberScrollState()))
                .padding(vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Until a sheet loads, only the error line shows and the rest of the page is skipped.
            if (sheet == null) {
                ErrorLine(viewModel.error)
                return@Column
            }

            if (closed) {
                Panel {
                    // A blank time, when closedAt gives none, switches to the wording without a
                    // time.
                    val at = formatServerTime(sheet.closedAt, "h:mm a").lowercase()
                    // A blank or missing name falls back to "the manager".
                    val by = sheet.closedBy?.takeIf { it.isNotBlank() } ?: "the manager"
                    Text(
                        if (at.isBlank()) "Day closed by $by" else "Closed at $at by $by",
                        color = GaldavioColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold
                    )
                    if (!sheet.depositTo.isNullOrBlank()) {
                        Text("${inr(sheet.deposit)} deposited to ${sheet.depositTo}", color = GaldavioColors.textSecondary, fontSize = 13.sp)
                    }
                }
            }

            // While the day is open: count first, then the float, because the deposit is the
            // remainder of the count. Once closed, the drawers are listed for reprinting.
            val countView: @Composable () -> Unit = {
                if (closed) {
                    // The reprint runs in this screen's scope and opens the Z report dialog once
                    // the report arrives.
                    ClosedDrawers(sheet) { shiftId ->
                        scope.launch { reprintZReport(viewModel, shiftId) { reprint = it } }
                    }
                } else {
                    // Every drawer has to be counted before the day can close.
                    CountStep(sheet, counts, countedTotal)
                    FloatStep(
                        keepFloat = keepFloat, onKeepFloat = { keepFloat = it },
                        bankId = bankId, onBankId = { bankId = it },
                        deposit = deposit, cashInHand = money(sheet.cashInHand),
                        countedTotal = countedTotal, keep = keep
                    )
                    MatchStep(sheet.waiting ?: emptyMap())
                }
            }
            val summaryView: @Composable () -> Unit = {
                DayEndSheet(sheet, deposit = deposit)
                // Sales rung up after the close are not in this sheet.
                val after = sheet.soldAfterClose
                if (closed && (after?.bills ?: 0) > 0) {
                    Text(
                        "Sold after the close: ${after?.bills} bills · ${inr(after?.total)} " +
                            "(cash ${inr(after?.cash)}). They are in the books and today's " +
                            "Bills, not in this sheet.",
                        color = GaldavioColors.textSecondary, fontSize = 12.sp
                    )
                }
                if (!closed) {
                    ErrorLine(viewModel.error)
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
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) { countView() }
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) { summaryView() }
                }
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) { countView() }
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) { summaryView() }
            }
        }
    }

    // The float and bank are saved before closeDay runs, so they are kept even if the close fails.
    // A null bank id clears the saved bank for this branch. The amount's spaces become
    // non-breaking so the figure does not wrap across lines.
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
                viewModel.closeDay(
                    drawers.associate { it.shiftId to money(counts[it.shiftId]) },
                    keep,
                    bankId
                )
            },
            confirmLabel = "Close the day"
        )
    }

    reprint?.let { report ->
        ZReportDialog(report, { reprint = null }, false)
    }
}
