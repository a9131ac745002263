package com.galdavio.pos.ui.backoffice

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.galdavio.pos.data.store.StoreProfile
import com.galdavio.pos.ui.accounts.AccountDates
import com.galdavio.pos.ui.components.pageInsets
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.util.formatIndianCurrencyDecimal
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

// GST tax reports tab in the back office: money and month helpers and the tab's
// composable, which shows a registration notice, the settle dialog, the period chips,
// the sub-tab row and the report body.
private fun inr(v: Double): String = v.formatIndianCurrencyDecimal()

private fun shortMonth(monthsBack: Int): String {
    // Calendar.add rolls the year over, so going 2 back from February gives December of the
    // previous year. A day that doesn't exist in the target month is clamped, which can't change
    // the month shown.
    val c: Calendar = Calendar.getInstance(); c.add(Calendar.MONTH, -monthsBack)
    // The en-IN locale keeps month abbreviations in English whatever the device language is, e.g.
    // "Mar 2024".
    return SimpleDateFormat("MMM yyyy", Locale("en", "IN")).format(c.time)
}

@Composable fun GstTaxReportsTab(viewModel: BackOfficeViewModel, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val uiState by viewModel.uiState.collectAsState()
    // Keyed on Unit, so this runs once each time the tab enters composition. Changing the period
    // or sub-tab doesn't restart it here.
    LaunchedEffect(Unit) { viewModel.loadGstReports() }
    val compact = LocalConfiguration.current.screenWidthDp < 600
    // Composition shops pick a quarter instead of a month.
    val shop = StoreProfile.current
    val composition = shop.isComposition()
    // This one label is shared by the settle dialog, the GSTR-3B share and the composition report,
    // so they always name the same period.
    val month = if (composition) quarterLabel(uiState.gstMonthsBack)
        else AccountDates.monthName(uiState.gstMonthsBack)

    // An unregistered shop has no GST returns to file.
    if (!shop.isRegistered()) {
        Box(modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
            Text("Your shop isn't registered for GST, so there are no GST returns to file. If you register, set the registration type in Settings → Shop details.",
                color = GaldavioColors.textSecondary, textAlign = TextAlign.Center)
        }
        // Returning here skips the settle dialog and the whole report layout for unregistered
        // shops.
        return
    }

    // The dialog is emitted before the Column. Its callbacks are remembered per view model so the
    // dialog gets stable lambdas across recompositions.
    if (uiState.showGstSettle) GstSettleDialog(uiState.gstSettlePlan, uiState.gstSettleBusy,
        uiState.gstSettleError, month, AccountDates.monthEnd(uiState.gstMonthsBack),
        remember(viewModel) { { d: String, m: String?, ch: String -> viewModel.recordGstPayment(d, m, ch) } },
        remember(viewModel) { { viewModel.closeGstSettle() } })

    Column(modifier = modifier.fillMaxSize()) {
        // ── Period selector ─────────────────────────────────────────────────────
        Row(modifier = Modifier.fillMaxWidth()
            .horizontalScroll(rememberScrollState()).pageInsets().padding(top = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Composition shops get four quarter chips (0..3) and others get six month chips
            // (0..5). Index 0 is the current period, and the same index is sent to selectGstMonth
            // and compared with gstMonthsBack.
            for (back in 0..(if (composition) 3 else 5)) {
                val selected = uiState.gstMonthsBack == back
                // Keyed on both the view model and the chip index, so each chip keeps its own
                // click lambda.
                FilterChip(selected = selected, onClick = remember(viewModel, back) { { viewModel.selectGstMonth(back) } },
                    label = { Text(if (composition) quarterLabel(back) else shortMonth(back)) })
            }
        }

        // ── Sub-tab selector ────────────────────────────────────────────────────
        // Composition shops get no sub-tabs.

        val tabs = listOf("GSTR-3B", "Sales by HSN", "B2B invoices", "Bill count")
        // When the sub-tab row is hidden, gstSubTab is also ignored below, because composition
        // content ignores it.
        if (!composition) {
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
            // Order matters. Loading hides any earlier error, and an error hides the report body.
            when {
                uiState.isLoadingGst -> CircularProgressIndicator(Modifier.align(Alignment.Center), color = GaldavioColors.primaryBlue)
                uiState.gstErrorMessage != null -> Column(Modifier.align(Alignment.Center).padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally) {
                    // This branch already requires a non-null message, so the empty fallback only
                    // satisfies the type.
                    Text(uiState.gstErrorMessage ?: "", color = GaldavioColors.textSecondary, textAlign = TextAlign.Center)
                    TextButton(onClick = remember(viewModel) { { viewModel.loadGstReports() } }) { Text("Retry", color = GaldavioColors.primaryBlue) }
                }
                else -> LazyColumn(Modifier.fillMaxSize().pageInsets(), contentPadding = PaddingValues(vertical = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    // Composition shops get a single report built straight into this
                    // LazyListScope. Only this path uses the compact width flag.
                    if (composition) gstTaxReportsLazyContent(month, compact, uiState, viewModel, context,this)
                    else when (uiState.gstSubTab) {

                        // ── GSTR-3B ─────────────────────────────────────────────
                        0 -> item { GstReportSection("GSTR-3B — summary") {
                            // Read once into a local so the block and the share action use the
                            // same snapshot.
                            val g = uiState.gstGstr3b
                            if (g == null) NoData("No GSTR-3B data") else Column(Modifier.fillMaxWidth()) {
                                Gstr3bBlock(g)
                                Spacer(Modifier.height(8.dp))
                                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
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
                            val rows = uiState.gstHsn
                            if (rows.isEmpty()) NoData("No HSN data") else Column(Modifier.fillMaxWidth()) {
                                GstHeaderRow(listOf("HSN", "Taxable", "CGST", "SGST", "IGST"), listOf(1.4f, 1f, 1f, 1f, 1f))
                                rows.forEach { r -> GstCell(r.hsnCode, 1.4f); GstNum(r.taxableValue); Gst(r.totalCgst); Gst(r.totalSgst); Gst(r.totalIgst); GstCell(" ", 0.9f) }
                            }
                        } }

                        // ── B2B invoices ────────────────────────────────────────
                        2 -> item { GstReportSection("B2B invoices") {
                            val b2b = uiState.gstB2b
                            // A missing report and a report with no rows show the same message.
                            if (b2b == null || b2b.rows.isEmpty()) NoData("No B2B invoices for this month")
                            else Column(Modifier.fillMaxWidth()) {
                                // The invoice count comes from the rows shown. Tax is the sum of
                                // the three heads, e.g. CGST 900 + SGST 900 + IGST 0 = 1,800.
                                Gst("Invoices ${b2b.rows.size} • Taxable ${inr(b2b.summary.totalTaxableValue)} • Tax ${inr(b2b.summary.totalCgst + b2b.summary.totalSgst + b2b.summary.totalIgst)}",
                                    GaldavioColors.success, Modifier.padding(bottom = 6.dp))
                                GstHeaderRow(listOf("Date", "GSTIN", "Invoice", "Value"), listOf(0.9f, 1.4f, 0.9f, 1f))
                                b2b.rows.forEach { r -> GstCell(r.fiscalDate, 0.9f); GstCell(r.customerGst, 1.4f); GstCell(r.invoiceNumber, 0.9f); GstNum(r.invoiceValue) }
                            }
                        } }

                        // ── Bill count ──────────────────────────────────────────
                        3 -> item { GstReportSection("Bill count") {
                            val bc = uiState.gstBillCount
                            // Nullable fields are shown as a dash, never as "null".
                            if (bc == null) NoData("No bill-count data") else GstKv3(listOf(
                                "Month" to (bc.monthLabel ?: "—"),
                                "Total bills" to "${bc.totalBills}",
                                "Cancelled" to "${bc.cancelledBills}",
                                "Min bill no." to (bc.minBillId?.toString() ?: "—"),
                                "Max bill no." to (bc.maxBillId?.toString() ?: "—")))
                        } }
                    }
                }
            }
        }
    }
}
