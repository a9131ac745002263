/*
 * Renders the body of a day-end Z-report card inside the caller's column. It shows a title row
 * with a close icon, an optional print-failure warning, the report body in a bordered surface, and
 * print, WhatsApp and close buttons. Printing starts printZReport on the caller's coroutine scope
 * and passes it the shared printFailed state, which this code only reads to show the warning. The
 * caller owns isPrinting; while it is true the print button is disabled and shows a spinner. The
 * WhatsApp button builds a plain-text digest from the same report, and both close controls call
 * onDismiss.
 */
package com.galdavio.pos.ui.shift

import android.content.Context
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.data.remote.ZReportResponse
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.printer.PrinterShareHelper
import com.galdavio.pos.ui.theme.GaldavioColors
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Z-report card body: header, summary, and print / WhatsApp / close buttons.

@Composable
internal fun ColumnScope.ZReportCardContent(
    report: ZReportResponse,
    isPrinting: State<Boolean>,
    printFailed: MutableState<Boolean>,
    onDismiss: () -> Unit,
    scope: CoroutineScope,
    context: Context,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Assessment, contentDescription = null,
                    modifier = Modifier.size(22.dp), tint = GaldavioColors.PrimaryBlue)
                Spacer(Modifier.width(8.dp))
                Text(
                    text = "Day-end Z-report",
                    color = GaldavioColors.TextPrimary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            IconButton(onClick = onDismiss, modifier = Modifier.size(40.dp)) {
                com.galdavio.pos.ui.i18n.DismissIcon(description = "Close")
            }
        }

        // The warning is driven only by printFailed, the same state launchPrint hands to
        // printZReport, so it stays visible until that state is cleared elsewhere.
        if (printFailed.value) {
            Text(
                text = "Couldn't print the Z-report. Tap Print to try again, or set up the printer in Settings → Printer.",
                color = GaldavioColors.WarningAmber,
                fontSize = 12.sp,
            )
        }

        // weight(1f) gives the report body whatever height is left after the header, warning and
        // button rows are measured, so the buttons keep their place on the card.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .clip(RoundedCornerShape(8.dp))
                .border(1.dp, GaldavioColors.Border, RoundedCornerShape(8.dp)),
            color = GaldavioColors.Surface,
        ) { ZReportBody(report) }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The click lambda is remembered with scope, context and report as keys, so a new
            // report or scope produces a fresh handler. Disabling while isPrinting is true keeps a
            // second print from being launched during one already running.
            OutlinedButton(
                onClick = remember(scope, context, report) {
                    { launchPrint(scope, context, report, printFailed) }
                },
                enabled = !isPrinting.value,
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(10.dp),
            ) { PrintButtonLabel(isPrinting.value) }
            // The digest is built at click time, not during composition, so an unused share button
            // costs nothing.
            Button(
                onClick = remember(report, context) {
                    { PrinterShareHelper.shareWhatsApp(context, buildZReportDigest(report)) }
                },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = GaldavioColors.SuccessGreen),
            ) { ShareButtonLabel() }
        }
        // This duplicates the header's close icon; both simply call onDismiss.
        Button(
            onClick = onDismiss,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(containerColor = GaldavioColors.PrimaryBlue),
        ) { CloseButtonLabel() }
    }
}

/** Launches the Z-report print in [scope]. */
private fun launchPrint(
    scope: kotlinx.coroutines.CoroutineScope,
    context: android.content.Context,
    report: ZReportResponse,
    printFailed: MutableState<Boolean>,
) {
    // launch returns at once, so the click handler never waits for the print; the job runs as long
    // as scope is active.
    scope.launch { printZReport(context, report, printFailed) }
}

/**
 * The spinner and the print icon share the same 16dp size and 6dp gap, so the "Print" text does
 * not shift when printing starts or ends.
 */
@Composable
private fun PrintButtonLabel(isPrinting: Boolean) {
    if (isPrinting) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            strokeWidth = 2.dp,
            color = GaldavioColors.PrimaryBlue,
        )
        Spacer(Modifier.width(6.dp))
    } else {
        Icon(Icons.Default.Print, contentDescription = null,
            modifier = Modifier.size(16.dp), tint = GaldavioColors.PrimaryBlue)
        Spacer(Modifier.width(6.dp))
    }
    Text(
        text = "Print",
    )
}

@Composable
private fun ShareButtonLabel() {
    Icon(Icons.Default.Share, contentDescription = null,
        modifier = Modifier.size(16.dp), tint = Color.White)
    Spacer(Modifier.width(6.dp))
    Text(
        text = "WhatsApp",
        color = Color.White,
    )
}

@Composable
private fun CloseButtonLabel() {
    Icon(Icons.Default.Check, contentDescription = null,
        modifier = Modifier.size(16.dp), tint = Color.White)
    Spacer(Modifier.width(6.dp))
    Text(
        text = "Close",
        color = Color.White,
    )
}

/** Builds the WhatsApp-friendly text digest. */
private fun buildZReportDigest(report: ZReportResponse): String {
    // Gross is the sum of the four sales channels; refunds, expenses and drops are not subtracted.
    // For example, cash 1000, UPI 500, card 200 and credit 300 give 2000.
    val gross = report.cashSales + report.upiSales + report.cardSales + report.khataSales
    return buildString {
        // The asterisks mark bold text in WhatsApp messages.
        appendLine("*Day-end report \u00b7 ${report.counterCode}*")
        appendLine("Cashier: ${report.cashier}")
        // The closer is listed only when it is non-blank and differs from the cashier ignoring
        // case, so a closer equal to the cashier apart from letter case is omitted.
        if (!report.closedBy.isNullOrBlank() && !report.closedBy.equals(report.cashier, ignoreCase = true)) {
            appendLine("Closed by: ${report.closedBy}")
        }
        appendLine()
        appendLine("*Cash*")
        appendLine("Opening cash: ${formatRupees(report.openingCashFloat)}")
        appendLine("Cash sales: +${formatRupees(report.cashSales)}")
        appendLine("Credit payments in: +${formatRupees(report.customerCashCollected)}")
        // Deductions get a literal minus sign before the amount, so a positive field prints as,
        // say, −₹50.00. A negative field would show both signs, since formatRupees keeps its own.
        appendLine("Expenses paid: \u2212${formatRupees(report.pettyCashExpenses)}")
        appendLine("Refunds: \u2212${formatRupees(report.cashRefunds)}")
        appendLine("Drops to safe: \u2212${formatRupees(report.cashDrops)}")
        // Other movements are listed only when non-zero and carry formatRupees's own sign, so
        // -50.0 prints as ₹-50.00.
        if (report.otherCashMovements != 0.0) {
            appendLine("Other cash: ${formatRupees(report.otherCashMovements)}")
        }
        // Expected, counted and difference are taken from the report as given; nothing here
        // recomputes them from the lines above.
        appendLine("Should be in drawer: ${formatRupees(report.expectedCashInDrawer)}")
        appendLine("Counted: ${formatRupees(report.actualCashCounted)}")
        appendLine("*Difference: ${formatRupees(report.discrepancyAmount)}*")
        appendLine()
        appendLine("*Other sales*")
        appendLine("UPI: ${formatRupees(report.upiSales)}")
        appendLine("Card: ${formatRupees(report.cardSales)}")
        appendLine("Sold on credit: ${formatRupees(report.khataSales)}")
        appendLine("*Total sales: ${formatRupees(gross)}*")
        // Notes are added only when non-blank, after a blank separator line.
        if (!report.notes.isNullOrBlank()) {
            appendLine()
            appendLine("Note: ${report.notes}")
        }
    }
}

/**
 * Locale.US forces a '.' decimal separator whatever the device locale. Two decimals are printed
 * with no grouping, so 1234.5 becomes ₹1234.50.
 */
private fun formatRupees(v: Double): String =
    "\u20B9${String.format(Locale.US, "%.2f", v)}"
