/*
 * Draws the back-office GST reports screen from the view model's uiState and sends every user
 * action (period chip, sub-tab, retry, export, record payment, settle dialog) back to the view
 * model, which updates the state and causes a redraw. Shops on the composition scheme get quarters
 * and a CMP-08 statement, and other registered shops get months and four sub-tab reports.
 * Unregistered shops see only a notice. The body shows a spinner while loading, then any error
 * with a retry, and otherwise a lazy list built from the report fields loaded for the selected
 * period. Period labels are worked out from the current date with Calendar, and the reports share
 * small helpers for cards, amount lines and table rows.
 */
package com.galdavio.pos.ui.backoffice

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.Gson
import com.galdavio.pos.data.remote.Cmp08
import com.galdavio.pos.data.remote.GstProblem
import com.galdavio.pos.data.remote.Gstr1Table12Response
import com.galdavio.pos.data.remote.Gstr1Table13Response
import com.galdavio.pos.data.remote.Gstr1Table4Response
import com.galdavio.pos.data.remote.Gstr3bResponse
import com.galdavio.pos.data.store.StoreProfile
import com.galdavio.pos.ui.accounts.AccountDates
import com.galdavio.pos.ui.components.pageInsets
import com.galdavio.pos.ui.components.shareBytes
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.util.formatIndianCurrencyDecimal
import com.galdavio.pos.util.formatIndianNumber
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

// GST tax reports tab in the back office: money and month helpers and the tab's
// composable, which shows a registration notice, the settle dialog, the period chips,
// the sub-tab row and the report body.
internal fun inr(v: Double): String = formatIndianCurrencyDecimal(v)

/**
 * Builds a chip label such as "Mar" plus the year for the month monthsBack months before now.
 * Calendar.add carries over into the year, so going back one month in January gives December of
 * the previous year.
 */
private fun shortMonth(monthsBack: Int): String {
    val c: Calendar = Calendar.getInstance(); c.add(Calendar.MONTH, -monthsBack)
    return SimpleDateFormat("MMM yyyy", Locale("en", "IN")).format(c.time)
}

/**
 * Reads gstMonthsBack as months back for regular shops and as quarters back for composition shops,
 * so the same counter drives both the chips and the labels.
 */
@Composable fun GstTaxReportsTab(viewModel: BackOfficeViewModel, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // The State holder is kept alongside the delegated value because gstTaxReportsItems takes the
    // State and reads .value itself.
    val uiStateHolder = viewModel.uiState.collectAsState()
    val uiState by uiStateHolder
    // Keyed on Unit, so the load starts once when the tab enters composition and not again on
    // recomposition. Later reloads come from the view model or from the Retry button.
    LaunchedEffect(Unit) { viewModel.loadGstReports() }
    // Screens narrower than 600dp count as compact. The flag reaches only the HSN table through
    // gstTaxReportsItems.
    val compact = LocalConfiguration.current.screenWidthDp < 600
    // Composition shops pick a quarter instead of a month.
    val shop = StoreProfile.current
    val composition = shop.isComposition()
    val month = if (composition) quarterLabel(uiState.gstMonthsBack)
        else AccountDates.monthName(uiState.gstMonthsBack)

    // An unregistered shop has no GST returns to file.
    if (!shop.isRegistered()) {
        Box(modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
            Text("Your shop isn't registered for GST, so there are no GST returns to file. If you register, set the registration type in Settings → Shop details.",
                color = GaldavioColors.textSecondary, textAlign = TextAlign.Center)
        }
        // Returning early skips the settle dialog, the period chips and the reports.
        return
    }

    // The callbacks are remembered against the view model, so the dialog gets the same instances
    // on every recomposition. A null third argument is sent to recordGstPayment as an empty
    // string.
    if (uiState.showGstSettle) GstSettleDialog(uiState.gstSettlePlan, uiState.gstSettleBusy,
        uiState.gstSettleError, month, AccountDates.monthEnd(uiState.gstMonthsBack),
        remember(viewModel) { { d: String, m: String?, ch: String? -> viewModel.recordGstPayment(d, m, ch.orEmpty()) } },
        remember(viewModel) { { viewModel.closeGstSettle() } })

    Column(modifier = modifier.fillMaxSize()) {
        // ── Period selector ─────────────────────────────────────────────────────
        Row(modifier = Modifier.fillMaxWidth()
            .horizontalScroll(rememberScrollState()).pageInsets().padding(top = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Composition shops get four chips (this quarter and three before it), and other shops
            // get six (this month and five before it).
            for (back in 0..(if (composition) 3 else 5)) {
                val selected = uiState.gstMonthsBack == back
                // Each chip remembers its own click callback, keyed on its offset, so the lambda
                // isn't rebuilt on every recomposition.
                FilterChip(selected = selected, onClick = remember(viewModel, back) { { viewModel.selectGstMonth(back) } },
                    label = { Text(if (composition) quarterLabel(back) else shortMonth(back)) })
            }
        }

        // ── Sub-tab selector ────────────────────────────────────────────────────
        // Composition shops get no sub-tabs.

        val tabs = listOf("GSTR-3B", "Sales by HSN", "B2B invoices", "Bill count")
        if (!composition) {
            // An empty divider lambda removes the tab row's default bottom line. The selected tab
            // comes from uiState.gstSubTab, so the view model owns the selection.
            ScrollableTabRow(selectedTabIndex = uiState.gstSubTab, modifier = Modifier.pageInsets().padding(top = 4.dp),
                containerColor = GaldavioColors.background, contentColor = GaldavioColors.primaryBlue, edgePadding = 0.dp,
                divider = {}) {
                tabs.forEachIndexed { idx, title -> Tab(selected = uiState.gstSubTab == idx,
                    onClick = remember(viewModel, idx) { { viewModel.selectGstSubTab(idx) } },
                    text = { Text(title) }, selectedContentColor = GaldavioColors.primaryBlue, unselectedContentColor = GaldavioColors.textSecondary) }
            }
        }

        // ── Report body ─────────────────────────────────────────────────────────
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // Branch order matters here: while a load is running the spinner shows even if an
            // older error or older data is still in the state.
            when {
                uiState.isLoadingGst -> CircularProgressIndicator(Modifier.align(Alignment.Center), color = GaldavioColors.primaryBlue)
                uiState.gstErrorMessage != null -> Column(Modifier.align(Alignment.Center).padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally) {
                    // The Elvis fallback is needed because uiState is a delegated property, so
                    // Kotlin can't smart-cast the null check above to this read.
                    Text(uiState.gstErrorMessage ?: "", color = GaldavioColors.textSecondary, textAlign = TextAlign.Center)
                    TextButton(onClick = remember(viewModel) { { viewModel.loadGstReports() } }) { Text("Retry", color = GaldavioColors.primaryBlue) }
                }
                else -> LazyColumn(Modifier.fillMaxSize().pageInsets(), contentPadding = PaddingValues(vertical = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    // From this call site gstTaxReportsItems runs only for composition shops, so
                    // only its CMP-08 branch is used. Regular shops get the problems banner here
                    // and the sub-tab items below.
                    if (composition) gstTaxReportsItems(composition, month, compact, uiStateHolder, viewModel, context)
                    else uiState.gstr3bSummary?.problems?.takeIf { it.isNotEmpty() }
                        ?.let { issues -> item { Panel { ProblemsBanner(issues) } } }
                    if (!composition) when (uiState.gstSubTab) {

                        // ── GSTR-3B ─────────────────────────────────────────────
                        0 -> item { GstReportSection("GSTR-3B — summary") {
                            val g = uiState.gstr3bSummary
                            if (g == null) Empty("No GSTR-3B data") else Column(Modifier.fillMaxWidth()) {
                                val net = g.netLiability
                                // The third argument is the carry-forward total across the three
                                // tax heads. For example, excess CGST 100, SGST 50 and IGST 0 give
                                // 150.
                                Gstr3bPanel(month, net, net.excessCgstCf + net.excessSgstCf + net.excessIgstCf,
                                    onExport = { viewModel.exportGstr1OfflineJson(context) },
                                    onExportExcel = { viewModel.exportGstr1Excel(context) },
                                    onRecord = { viewModel.openGstSettle() })
                                Gstr3bTaxBlocks(g, net)
                                Spacer(Modifier.height(8.dp))
                                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                                    // The share file name is built from the period label with
                                    // spaces turned into underscores, and the whole GSTR-3B
                                    // response is serialised with Gson.
                                    TextButton(onClick = { shareGstr3b(context, g, month) }) {
                                        Icon(Icons.Default.Share, null, tint = GaldavioColors.primaryBlue,
                                            modifier = Modifier.size(18.dp))
                                        Spacer(Modifier.width(4.dp))
                                        Text("Share .json", color = GaldavioColors.primaryBlue, style = MaterialTheme.typography.labelLarge)
                                    }
                                }
                            }
                        } }

                        // ── HSN summary ─────────────────────────────────────────
                        1 -> item { GstReportSection("Sales by HSN") {
                            val rows = uiState.gstr1Table12?.items.orEmpty()
                            if (rows.isEmpty()) Empty("No HSN data") else Column(Modifier.fillMaxWidth()) {
                                // The header weights (1.4 for the HSN code, 1 for each amount)
                                // must match the weights used in the rows below, or the columns
                                // won't line up.
                                GstHeaderRow(listOf("HSN", "Taxable", "CGST", "SGST", "IGST"), listOf(1.4f, 1f, 1f, 1f, 1f))
                                rows.forEach { r -> Row { GstCell(r.hsnCode, 1.4f); GstNum(r.totalTaxableValue); GstNum(r.totalCgst); GstNum(r.totalSgst); GstNum(r.totalIgst) } }
                            }
                        } }

                        // ── B2B invoices ────────────────────────────────────────
                        2 -> item { GstReportSection("B2B invoices") {
                            val b2b = uiState.gstr1Table4
                            if (b2b == null || b2b.b2bInvoices.isEmpty()) Empty("No B2B invoices for this month")
                            else Column(Modifier.fillMaxWidth()) {
                                // The bill count here is the list size, and the tax shown is CGST
                                // + SGST + IGST from the summary. For example, 900 + 900 + 0 gives
                                // 1,800.
                                Text("Invoices ${b2b.b2bInvoices.size} • Taxable ${inr(b2b.summary.totalTaxableValue)} • Tax ${inr(b2b.summary.totalCgst + b2b.summary.totalSgst + b2b.summary.totalIgst)}",
                                    color = GaldavioColors.successGreen, modifier = Modifier.padding(bottom = 6.dp))
                                GstHeaderRow(listOf("Date", "GSTIN", "Invoice", "Value"), listOf(0.9f, 1.4f, 0.9f, 1f))
                                b2b.b2bInvoices.forEach { r -> Row { GstCell(r.invoiceDate, 0.9f); GstCell(r.gstin, 1.4f); GstCell(r.invoiceNumber, 0.9f); GstNum(r.grandTotal) } }
                            }
                        } }

                        // ── Bill count ──────────────────────────────────────────
                        3 -> item { GstReportSection("Bill count") {
                            val bc = uiState.gstr1Table13
                            // Totals are summed over the document series; the series follow below.
                            if (bc == null || bc.documents.isEmpty()) Empty("No bill-count data") else Column(Modifier.fillMaxWidth()) {
                                // minOf and maxOf throw on an empty list, so the isEmpty check
                                // above is required. With two series numbered 1–40 and 41–90, the
                                // min and max shown are 1 and 90.
                                GstKv3(listOf(
                                    "Month" to month,
                                    "Total bills" to "${bc.documents.sumOf { it.totalCount }}",
                                    "Cancelled" to "${bc.documents.sumOf { it.cancelledCount }}",
                                    "Min bill no." to "${bc.documents.minOf { it.fromSerial }}",
                                    "Max bill no." to "${bc.documents.maxOf { it.toSerial }}"))
                                with(DocCountColumnContent(bc)) { Content() }
                            }
                        } }
                    }
                }
            }
        }
    }
}

/**
 * Turns the current state into lazy list items: the CMP-08 statement for composition shops, and
 * otherwise the problems banner followed by the report for the selected sub-tab.
 */
private fun LazyListScope.gstTaxReportsItems(
    composition: Boolean,
    month: String,
    compact: Boolean,
    uiState: State<BackOfficeUiState>,
    viewModel: BackOfficeViewModel,
    context: Context
) {
    if (composition) {
        // A composition shop's quarter data arrives inside the GSTR-3B summary, so a null summary
        // leads to the empty note in cmp08.
        cmp08(uiState.value.gstr3bSummary?.cmp08, month)
        return
    }

    // Reconciliation problems reported with the GSTR-3B summary.
    uiState.value.gstr3bSummary?.problems?.takeIf { it.isNotEmpty() }
        ?.let { issues ->
            item { Panel { ProblemsBanner(issues) } }
        }

    // Index 3 and any other value outside 0–2 fall through to the bill-count report.
    when (uiState.value.gstSubTab) {
        0 -> gstr3b(
            uiState.value.gstr3bSummary, month,
            onExport = { viewModel.exportGstr1OfflineJson(context) },
            onExportExcel = { viewModel.exportGstr1Excel(context) },
            onRecord = { viewModel.openGstSettle() },
        )
        1 -> hsnTable(uiState.value.gstr1Table12, month, compact)
        2 -> b2bList(uiState.value.gstr1Table4, month)
        else -> docCount(uiState.value.gstr1Table13, month)
    }
}

private fun LazyListScope.gstr3b(
    data: Gstr3bResponse?, month: String,
    onExport: () -> Unit, onExportExcel: () -> Unit, onRecord: () -> Unit,
) {
    // A missing summary produces a single empty-note item that names the period, and nothing else
    // is added.
    if (data == null) { item { Empty("Nothing to show for $month.") }; return }
    val net = data.netLiability

    val carryForward = net.excessCgstCf + net.excessSgstCf + net.excessIgstCf
    item {
        Panel {
            Gstr3bPanel(month, net, carryForward, onExport, onExportExcel, onRecord)
        }
    }
    // The tax blocks go in their own card so they are a separate lazy item from the header panel.
    item {Panel { Gstr3bTaxBlocks(data, net) } }

}

// A titled block of tax rows; the total is highlighted in blue when [strong] is set.
@Composable
internal fun TaxBlock(
    title: String,
    table: String?,
    taxable: Double?,
    cgst: Double,
    sgst: Double,
    igst: Double,
    total: Double,
    strong: Boolean = false,
) {
    // The total is drawn as passed in and isn't worked out from the three tax heads, so the card
    // shows the caller's figure even if the heads don't add up to it.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Bottom alignment keeps the smaller table label level with the bottom of the larger
        // title.
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                title,
                color = GaldavioColors.textPrimary,
                fontWeight = FontWeight.SemiBold,
                fontSize = 15.sp,
                modifier = Modifier.weight(1f),
            )
            if (table != null) Text(table, color = GaldavioColors.textTertiary, fontSize = 12.sp)
        }
        // A null taxable value leaves the Taxable value row out and keeps only the tax rows and
        // the total.
        if (taxable != null) Line("Taxable value", taxable)
        Line("CGST", cgst)
        Line("SGST", sgst)
        Line("IGST", igst)
        Line(
            "Total", total, bold = true,
            color = if (strong) GaldavioColors.primaryBlue else GaldavioColors.textPrimary,
        )
    }
}

// Labelled amount row for the tax report: label on the left, rupee amount on the right.
@Composable
private fun Line(label: String, value: Double, bold: Boolean = false, color: Color = GaldavioColors.textPrimary) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        // The label takes all the remaining width, which pushes the amount to the right edge.
        Text(label, color = GaldavioColors.textSecondary, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Text(inr(value), color = color, fontSize = 14.sp,
            fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal)
    }
}

// Lazy list section showing one quarter's CMP-08 statement, or an empty note when there is no data.
private fun LazyListScope.cmp08(data: Cmp08?, quarter: String) {
    // A missing statement produces only the empty note, which names the quarter.
    if (data == null) { item { Empty("Nothing to show for $quarter.") }; return }
    item { Panel { Text("Statements of supplies (CMP-08) — $quarter", color = GaldavioColors.primaryBlue,
        fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        // CGST and SGST are coloured red because they are tax the shop owes.
        Line("CGST", data.cgst, color = GaldavioColors.dangerRed)
        Line("SGST", data.sgst, color = GaldavioColors.dangerRed) } }
    // Totals are shown as supplied in data.
    item { Panel { Line("Total tax", data.totalTax, bold = true, color = GaldavioColors.primaryBlue)
        Line("Total value", data.turnover, color = GaldavioColors.textPrimary) } }
    // The note from the statement is shown word for word as small print under the totals.
    item { Text(data.note, color = GaldavioColors.textTertiary, fontSize = 12.sp) }
    item { Button(onClick = { },
        colors = ButtonDefaults.buttonColors(containerColor = GaldavioColors.surfaceVariant, contentColor = GaldavioColors.textSecondary),
        shape = RoundedCornerShape(8.dp),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp)) { Text("Export CMP-08") } }
}

@Composable
private fun ProblemsBanner(problems: List<GstProblem>) {
    // Amber card listing every problem message as a bullet, shown above the reports until the
    // problems are fixed.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = GaldavioColors.warningAmberBg,
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text("Fix before filing", color = GaldavioColors.warningAmber, fontWeight = FontWeight.SemiBold)
            problems.forEach { p ->
                Text("• ${p.message}", fontSize = 13.sp, color = GaldavioColors.textPrimary)
            }
        }
    }
}

fun quarterLabel(quartersBack: Int): String {
    val cal = Calendar.getInstance()
    // The day is set to 1 first. Without it, setting the month on the 31st would overflow into the
    // following month when the target month is shorter.
    cal.set(Calendar.DAY_OF_MONTH, 1)
    // Start of the current quarter (Apr=3, Jul=6, Oct=9, Jan=0).
    cal.set(Calendar.MONTH, (cal.get(Calendar.MONTH) / 3) * 3)
    // Stepping back three months per quarter carries into the previous year as needed. For
    // example, from July, one quarter back gives April.
    cal.add(Calendar.MONTH, -3 * quartersBack)
    val startLabel = SimpleDateFormat("MMM", Locale("en", "IN")).format(cal.time)
    // Two months after the start is the quarter's last month, and only that end label carries the
    // year. Starting from April gives "Apr–Jun" followed by the year.
    cal.add(Calendar.MONTH, 2)
    val endLabel = SimpleDateFormat("MMM yyyy", Locale("en", "IN")).format(cal.time)
    return "$startLabel–$endLabel"
}

private fun LazyListScope.hsnTable(data: Gstr1Table12Response?, month: String, compact: Boolean) {
    // A null response and an empty item list both produce the same empty note.
    if (data == null || data.items.isEmpty()) {
        item { Empty("No taxable sales in $month.") }
    } else {
        val s = data.summary
        item {
            // The caption uses the singular "line" only when there is exactly one HSN row. The tax
            // figure adds up CGST, SGST and IGST from the summary.
            Summary(
                "${data.items.size} HSN ${if (data.items.size == 1) "line" else "lines"} · GSTR-1 table 12",
                "Taxable ${inr(s.totalTaxableValue)}",
                "Tax ${inr(s.totalCgst + s.totalSgst + s.totalIgst)}",
            )
        }
        item {
            Panel { HsnTableContent(compact, data)(this) }
        }
    }
}

/**
 * Whole rates drop their decimals, so 18.0 shows as "18" while 2.5 stays "2.5".
 */
internal fun formatRate(r: Double): String = if (r % 1.0 == 0.0) r.toInt().toString() else r.toString()

/**
 * Fractional quantities are rounded to three decimals with a US locale, so the decimal point is
 * always '.', and then trailing zeros and the dot are trimmed. For example, 1.5 becomes "1.500"
 * and then "1.5", and 0.9999 becomes "1.000" and then "1".
 */
internal fun formatQty(q: Double): String =
    if (q % 1.0 == 0.0) formatIndianNumber(q) else String.format(java.util.Locale.US, "%.3f", q).trimEnd('0').trimEnd('.')

/**
 * Every cell index must be 0–5 because getValue throws for a missing weight. In compact mode the
 * list needs at least five cells.
 */
@Composable
internal fun TableRow(cells: List<String>, compact: Boolean, header: Boolean = false) {
    // Compact rows show only columns 0, 1, 3 and 4.
    val cols = if (compact) listOf(0, 1, 3, 4) else cells.indices.toList()
    // Each column index has a fixed share of the row width, so every row built with the same cell
    // layout lines up under its header.
    val weights = mapOf(0 to 1.1f, 1 to 0.6f, 2 to 0.9f, 3 to 1.3f, 4 to 1.1f, 5 to 1.3f)
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = if (header) 10.dp else 12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The first column gets medium weight as the row key, and columns from index 2 on are
        // right-aligned. Every cell is cut to one line with an ellipsis.
        cols.forEach { c ->
            Text(
                cells[c],
                modifier = Modifier.weight(weights.getValue(c)),
                color = if (header) GaldavioColors.textSecondary else GaldavioColors.textPrimary,
                fontSize = if (header) 12.sp else 14.sp,
                fontWeight = if (header || c == 0) FontWeight.Medium else FontWeight.Normal,
                textAlign = if (c >= 2) TextAlign.End else TextAlign.Start,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

/** Table 4 — bills to GST-registered buyers (the per-invoice list). */
private fun LazyListScope.b2bList(data: Gstr1Table4Response?, month: String) {
    // A null response and an empty invoice list both end with the same empty note and nothing
    // else.
    if (data == null || data.b2bInvoices.isEmpty()) {
        item { Empty("No bills to GST-registered buyers in $month.") }
        return
    }
    // The count in the caption comes from the summary's invoiceCount, not from the list size, and
    // "bill" is used only when it is exactly 1.
    val s = data.summary
    item {
        Summary(
            caption =
                "${s.invoiceCount} ${if (s.invoiceCount == 1) "bill" else "bills"} to registered buyers · GSTR-1 table 4",
            left = "Taxable ${inr(s.totalTaxableValue)}",
            right = "Tax ${inr(s.totalCgst + s.totalSgst + s.totalIgst)}",
        )
    }
    item {
        Panel {
            // These six headings match the six cells of each row and the six weights in TableRow.
            // Compact is off, so every column is shown.
            TableRow(listOf("Invoice #", "Date", "Buyer GSTIN", "Place", "Taxable", "Invoice value"), compact = false, header = true)
            // A divider goes before each row, including the first, so it also separates the header
            // from the first invoice.
            data.b2bInvoices.forEach { iv ->
                HorizontalDivider(color = GaldavioColors.borderSubtle)
                // take(10) keeps at most ten characters of the date.
                TableRow(
                    listOf(
                        iv.invoiceNumber,
                        iv.invoiceDate.take(10),
                        iv.gstin,
                        "${iv.posState} · ${iv.partyName}",
                        inr(iv.taxableValue),
                        inr(iv.grandTotal),
                    ),
                    compact = false,
                )
            }
        }
    }
}

// Lists the GSTR-1 table 13 bill number ranges, or an empty note when there are none.
private fun LazyListScope.docCount(
    data: Gstr1Table13Response?,
    month: String,
) {
    // A null response and an empty document list both end with the same empty note.
    if (data == null || data.documents.isEmpty()) {
        item { Empty("No bills made in $month.") }
        return
    }
    item {
        Text(
            "Bill numbers used in $month · GSTR-1 table 13",
            color = GaldavioColors.textSecondary, fontSize = 13.sp,
        )
    }
    item {
        Panel {
            // The index is used only to leave out the divider after the last series.
            data.documents.forEachIndexed { i, d ->
                Text(d.docType, color = GaldavioColors.textPrimary, fontSize = 14.sp)
                Row(modifier = Modifier.fillMaxWidth()) {
                    Text("From ", color = GaldavioColors.textSecondary, fontSize = 13.sp)
                    Text(d.from, color = GaldavioColors.textPrimary, fontSize = 13.sp)
                }
                Row(modifier = Modifier.fillMaxWidth()) {
                    Text("To ", color = GaldavioColors.textSecondary, fontSize = 13.sp)
                    Text(d.to, color = GaldavioColors.textPrimary, fontSize = 13.sp)
                }
                Row(modifier = Modifier.fillMaxWidth()) {
                    Text("Total ", color = GaldavioColors.textSecondary, fontSize = 13.sp)
                    Text("${d.totalCount}", color = GaldavioColors.textPrimary, fontSize = 13.sp)
                }
                Row(modifier = Modifier.fillMaxWidth()) {
                    Text("Cancelled ", color = GaldavioColors.textSecondary, fontSize = 13.sp)
                    Text("${d.cancelledCount}", color = GaldavioColors.textPrimary, fontSize = 13.sp)
                }
                // Net Issued is shown only when it differs from totalCount, so a range where the
                // two match shows no repeated figure.
                if (d.netIssued != d.totalCount) {
                    Row(modifier = Modifier.fillMaxWidth()) {
                        Text("Net Issued ", color = GaldavioColors.textSecondary, fontSize = 13.sp)
                        Text("${d.netIssued}", color = GaldavioColors.textPrimary, fontSize = 13.sp)
                    }
                }
                if (i != data.documents.size - 1) HorizontalDivider(color = GaldavioColors.border)
            }
        }
    }
}

/** Rounded, bordered surface card that stacks its content in a column. */
@Composable
private fun Panel(content: @Composable ColumnScope.() -> Unit) {
    // The content lambda runs inside the Column, so callers get ColumnScope for their children.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = GaldavioColors.surface,
        border = BorderStroke(1.dp, GaldavioColors.border),
    ) {
        Column(content = content)
    }
}

/** A caption above two values shown side by side. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Summary(caption: String, left: String, right: String) {
    // FlowRow moves the right value onto a new line when both values don't fit side by side.
    // FlowRow is why the experimental opt-in is needed.
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(caption, color = GaldavioColors.textSecondary, fontSize = 13.sp)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Text(
                left,
                color = GaldavioColors.textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                right,
                color = GaldavioColors.textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

@Composable
private fun Empty(message: String) {
    // The 48dp vertical padding gives an empty report roughly the height of a short card, so the
    // layout doesn't collapse.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 48.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            message,
            color = GaldavioColors.textSecondary,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
        )
    }
}

/** A titled card for one GST report on the tab. */
@Composable
private fun GstReportSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    // The title and each child of the content are spaced 6dp apart inside 16dp of padding.
    Panel {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title, color = GaldavioColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            content()
        }
    }
}

/** Column headings; [weights] gives each heading's share of the row, as the cells below use. */
@Composable
private fun GstHeaderRow(labels: List<String>, weights: List<Float>) {
    // weights must have at least as many entries as labels, or the indexing throws. The first
    // heading is left-aligned and the rest are right-aligned to sit over the amount cells.
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        labels.forEachIndexed { i, l ->
            Text(l, Modifier.weight(weights[i]), color = GaldavioColors.textSecondary, fontSize = 12.sp,
                fontWeight = FontWeight.Medium, textAlign = if (i == 0) TextAlign.Start else TextAlign.End)
        }
    }
}

/**
 * Text cell cut to one line with an ellipsis. It is left-aligned, unlike the amount cells.
 */
@Composable
private fun RowScope.GstCell(text: String, weight: Float = 1f) =
    Text(text, Modifier.weight(weight).padding(vertical = 4.dp), color = GaldavioColors.textPrimary, fontSize = 13.sp,
        maxLines = 1, overflow = TextOverflow.Ellipsis)

/** An amount cell, right-aligned. */
@Composable
private fun RowScope.GstNum(v: Double, weight: Float = 1f) =
    Text(inr(v), Modifier.weight(weight).padding(vertical = 4.dp), color = GaldavioColors.textPrimary, fontSize = 13.sp,
        textAlign = TextAlign.End, maxLines = 1)

/** Label and value rows. */
@Composable
private fun GstKv3(rows: List<Pair<String, String>>) {
    // Each label takes the spare width, so every value lines up against the right edge.
    rows.forEach { (k, v) ->
        Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
            Text(k, Modifier.weight(1f), color = GaldavioColors.textSecondary, fontSize = 14.sp)
            Text(v, color = GaldavioColors.textPrimary, fontSize = 14.sp)
        }
    }
}

/** Shares the period's GSTR-3B figures as a JSON file. */
private fun shareGstr3b(context: Context, g: Gstr3bResponse, month: String) =
    shareBytes(context, Gson().toJson(g).toByteArray(), "GSTR3B_${month.replace(' ', '_')}.json",
        "application/json", "Share GSTR-3B")
