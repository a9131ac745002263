/*
 * Lays out a finished shift's Z-report as one scrolling column: identity and time lines first,
 * then the cash figures leading to the expected drawer amount, the counted cash with its signed
 * discrepancy, and the non-cash tenders. The store name comes from StoreProfile.current and every
 * other value comes from the ZReportResponse. The code here only picks labels, formats times and
 * decides which optional lines appear.
 */
package com.galdavio.pos.ui.shift

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galdavio.pos.data.remote.ZReportResponse
import com.galdavio.pos.data.store.StoreProfile
import com.galdavio.pos.ui.components.FigureList
import com.galdavio.pos.ui.components.FigureRow
import com.galdavio.pos.ui.components.SectionHeader
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.util.formatServerTime
import com.galdavio.pos.util.formatShopDay

// Scrollable Z-report body: store / counter / cashier / shop-day / opened / closed header,
// followed by the cash reconciliation and the other tenders.
@Composable
fun ZReportBody(report: ZReportResponse) {
    // The column is made vertically scrollable so it can run past the screen height, and the
    // scroll position is held by rememberScrollState across recompositions.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // Store identity
        Text(StoreProfile.current.displayName, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Text("Day-end Z-report", color = GaldavioColors.textSecondary, fontSize = 13.sp)
        // A null or blank counterName falls back to counterCode, so a name of "" with code "C2"
        // shows "Counter: C2".
        val counterLabel = report.counterName?.takeIf { it.isNotBlank() } ?: report.counterCode
        Text("Counter: $counterLabel", color = GaldavioColors.textSecondary, fontSize = 13.sp)
        Text("Cashier: ${report.cashier}", color = GaldavioColors.textSecondary, fontSize = 13.sp)
        // Closed by appears only when someone other than the cashier closed the shift, and the
        // match ignores case, so cashier "A1" with closedBy "a1" hides the line.
        if (!report.closedBy.isNullOrBlank() && !report.closedBy.equals(report.cashier, ignoreCase = true)) {
            Text("Closed by: ${report.closedBy}", color = GaldavioColors.textSecondary, fontSize = 13.sp)
        }
        // A null or blank shopDay drops the whole line, so formatShopDay is only called with text.
        if (!report.shopDay.isNullOrBlank()) {
            Text("Shop day: ${formatShopDay(report.shopDay)}", color = GaldavioColors.textSecondary, fontSize = 13.sp)
        }
        // Opened and Closed use the same pattern: day, short month name, then a 12-hour time with
        // its AM/PM marker.
        Text("Opened: ${formatServerTime(report.startTime, "d MMM, h:mm a")}", color = GaldavioColors.textSecondary, fontSize = 13.sp)
        Text("Closed: ${formatServerTime(report.endTime, "d MMM, h:mm a")}", color = GaldavioColors.textSecondary, fontSize = 13.sp)
        // Cash movements through the shift, totalled as the cash expected in the drawer
        Spacer(Modifier.height(8.dp))
        FigureList(
            rows = listOf(
                FigureRow("Cash at the start", report.openingCashFloat),
                FigureRow("Cash sales (+)", report.cashSales),
                FigureRow("Credit payments in (+)", report.customerCashCollected),
                FigureRow("Paid out (\u2212)", report.pettyCashExpenses),
                FigureRow("Refunds (\u2212)", report.cashRefunds),
                FigureRow("Dropped to safe (\u2212)", report.cashDrops),
                FigureRow("Other cash (+/\u2212)", report.otherCashMovements)
            ),
            total = FigureRow("Cash expected", report.expectedCashInDrawer)
        )
        // This list passes hideZero = false, so both rows appear even at zero. A discrepancy below
        // zero is labelled Cash short, and zero or above is labelled Cash extra; for example, −50
        // shows as Cash short.
        Spacer(Modifier.height(6.dp))
        // Counted cash against expected; the discrepancy row is tinted
        FigureList(
            listOf(
                FigureRow("Cash counted", report.actualCashCounted),
                FigureRow(
                    if (report.discrepancyAmount < 0) "Cash short" else "Cash extra",
                    report.discrepancyAmount,
                    stateTone = true
                )
            ),
            hideZero = false
        )
        // Other tenders
        Spacer(Modifier.height(8.dp))
        SectionHeader("Other sales")
        // Credit sales are read from report.khataSales, and this list leaves hideZero at
        // FigureList's default.
        FigureList(
            listOf(
                FigureRow("UPI sales", report.upiSales),
                FigureRow("Card sales", report.cardSales),
                FigureRow("Sold on credit", report.khataSales)
            )
        )
        // chargedTo appears only when it is non-blank.
        if (!report.chargedTo.isNullOrBlank()) {
            Text("Charged to ${report.chargedTo}", color = GaldavioColors.textSecondary, fontSize = 13.sp)
        }
        // notes is tested with isNotBlank and no null check, so its type is non-null; blank notes
        // show nothing.
        if (report.notes.isNotBlank()) {
            Text("Notes: ${report.notes}", color = GaldavioColors.textSecondary, fontSize = 13.sp)
        }
    }
}
