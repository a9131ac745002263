/*
 * Shows a three-tab report screen for cash flow, the GSTR-9 annual return and the TDS register,
 * with each tab's data fetched by the view model. ComplianceScreen keeps the selected tab index,
 * and a LaunchedEffect calls that tab's loader whenever the index changes. Each tab reads its
 * result from the view model and lays it out in a LazyColumn. A tab whose result is null shows
 * only the date range. Editing either date writes it to the view model and reloads the current
 * tab. Cash flow and TDS money values arrive as strings and are parsed with num, while GSTR-9
 * arrives as raw Gson JSON that JsonBlock walks recursively.
 */
package com.galdavio.pos.ui.reports

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.galdavio.pos.data.remote.CashFlowDto
import com.galdavio.pos.data.remote.CashFlowRow
import com.galdavio.pos.data.remote.TdsRegister
import com.galdavio.pos.data.remote.TdsRow
import com.galdavio.pos.data.remote.TdsSection
import com.galdavio.pos.ui.components.DateField
import com.galdavio.pos.ui.components.EmptyHint
import com.galdavio.pos.ui.components.ErrorLine
import com.galdavio.pos.ui.components.Figure
import com.galdavio.pos.ui.components.Panel
import com.galdavio.pos.ui.components.ScreenHeader
import com.galdavio.pos.ui.components.ScreenTabs
import com.galdavio.pos.ui.components.SectionLabel
import com.galdavio.pos.ui.components.inr
import com.galdavio.pos.ui.components.pageInsets
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors

/**
 * The order must match the index checks in ComplianceScreen, where 0 is cash flow, 1 is GSTR-9 and
 * any other index is TDS, so reordering this list changes which loader and tab each label opens.
 */
private val TABS = listOf("Cash flow", "GSTR-9", "TDS")

/**
 * Maps GSTR-9 JSON keys to readable labels, and label() builds a fallback for any key missing
 * here.
 */
private val GSTR9_LABELS = mapOf(
    "4A_b2c" to "4A Supplies to unregistered buyers",
    "4B_b2b" to "4B Supplies to registered buyers",
    "4G_inward_reverse_charge" to "4G Purchases under reverse charge",
    "4I_credit_notes" to "4I Credit notes issued",
    "4N_total" to "4N Total tax to pay on supplies",
    "5D_exempted_and_nil" to "5D Nil-rated and exempt supplies",
    "6B_inputs" to "6B Registered suppliers: goods",
    "6B_capital_goods" to "6B Registered suppliers: capital goods",
    "6B_input_services" to "6B Registered suppliers: services",
    "6C_inputs" to "6C Reverse charge, unregistered: goods",
    "6C_capital_goods" to "6C Reverse charge, unregistered: capital goods",
    "6C_input_services" to "6C Reverse charge, unregistered: services",
    "6D_inputs" to "6D Reverse charge, registered: goods",
    "6D_capital_goods" to "6D Reverse charge, registered: capital goods",
    "6D_input_services" to "6D Reverse charge, registered: services",
    "6O_total_itc_availed" to "6O Total credit taken",
    "7I_blocked_credit" to "7I Credit not allowed",
    "7J_net_itc" to "7J Net credit",
    "tax_payable" to "Tax payable",
    "paid_in_cash" to "Paid in cash",
    "paid_through_itc" to "Paid using credit",
)

/** Cash flow, GSTR-9 and TDS register reports on one screen. */
@Composable
fun ComplianceScreen(viewModel: ComplianceViewModel, onBack: () -> Unit, modifier: Modifier = Modifier) {
    // remember keeps the index only across recompositions, so it goes back to 0 when the
    // composition is recreated.
    var tab by remember { mutableIntStateOf(0) }
    // Keyed on tab, so it runs on first composition for tab 0 and again on every switch; going
    // from cash flow to TDS calls loadTds, and switching back fetches the cash flow again.
    LaunchedEffect(tab) {
        when(tab) {
            0 -> viewModel.loadFlow()
            1 -> viewModel.loadGstr9()
            else -> viewModel.loadTds()
        }
    }

    Column(modifier.fillMaxSize().background(GaldavioColors.background)) {
        ScreenHeader("More reports", onBack, viewModel.loading)
        ScreenTabs(TABS, tab) { tab = it }
        Column(Modifier.fillMaxSize().pageInsets()) {
            // The error and loading flags come from one view model, so whatever the last load set
            // appears on the tab now shown.
            ErrorLine(viewModel.error)
            when (tab) {
                0 -> CashFlowTab(viewModel)
                1 -> Gstr9Tab(viewModel)
                else -> TdsTab(viewModel)
            }
        }
    }
}

// --- period range (used by every tab here) -----------------------

@Composable
private fun Period(vm: ComplianceViewModel, reload: () -> Unit) {
    // The reload lambda passed in decides which report is fetched, which ties the shared date
    // range to the calling tab.
    Row(
        Modifier.padding(top = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The date is assigned before reload runs so that the loader reads the new range, and each
        // single date edit triggers its own fetch.
        DateField("From", vm.from, { vm.from = it; reload() }, Modifier.weight(1f))
        DateField("To", vm.to, { vm.to = it; reload() }, Modifier.weight(1f))
    }
}

// --- cash flow --------------------------------------------------------------

@Composable
private fun CashFlowTab(vm: ComplianceViewModel) {
    // A null value means nothing has loaded yet, and then only the date row is emitted.
    val f = vm.flow
    LazyColumn(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        contentPadding = PaddingValues(vertical = 8.dp),
    ) {
        item { cashFlowHeader(vm) }
        if (f != null) {
            item { cashFlowSummary(f) }
            // Each entry becomes its own lazy item, titled and shown in this order, with the net
            // total supplied by the server.
            listOf(
                Triple("Running the business", f.operating, f.netOperating),
                Triple("Buying / selling assets", f.investing, f.netInvesting),
                Triple("Owner's money and loans", f.financing, f.netFinancing),
            ).forEach { (title, rows, net) -> item { cashFlowSection(title, rows, net) } }
            item { cashFlowTotals(f) }
        }
    }
}

/**
 * A key without a mapping has its underscores replaced and its first letter capitalised, so
 * "4X_other" is shown as "4X other".
 */
private fun label(key: String): String =
    GSTR9_LABELS[key] ?: key.replace("_", " ").replaceFirstChar { it.uppercase() }

@Composable
private fun JsonBlock(obj: JsonObject) {
    // Objects that carry taxable_value collapse into one figure, other objects become a heading
    // followed by their own entries, primitives become figures, and JSON arrays and nulls show
    // nothing.
    obj.entrySet().forEach { (k, v) ->
        when {
            v.isJsonObject -> {
                val o = v.asJsonObject
                if (o.has("taxable_value")) {
                    val tax = listOf("igst", "cgst", "sgst", "cess")
                        .sumOf { o.get(it)?.toDoubleOrZero() ?: 0.0 }
                    Figure(
                        label(k),
                        "${inr(o.get("taxable_value").asDouble)} · tax ${inr(tax)}",
                    )
                } else {
                    SectionLabel(label(k))
                    JsonBlock(o)
                }
            }
            // Numeric primitives are formatted as rupees, while strings and booleans are shown as
            // their raw text.
            v.isJsonPrimitive -> Figure(
                label(k),
                if (v.asJsonPrimitive.isNumber) inr(v.asDouble) else v.asString,
            )
            else -> {}
        }
    }
}

@Composable
private fun Gstr9Tab(vm: ComplianceViewModel) {
    // Only tables that are present as JSON objects get an item, and the HSN list is shown only
    // when it is a JSON array.
    val g = vm.gstr9
    LazyColumn(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        contentPadding = PaddingValues(vertical = 8.dp),
    ) {
        item { gstr9Header(vm) }
        if (g != null) {
            listOf(
                "table_4" to "4 · Outward supplies with tax",
                "table_5" to "5 · Exempt and nil",
                "table_6" to "6 · Input tax credit taken",
                "table_7" to "7 · Credit not allowed and net",
                "table_9" to "9 · Tax payable and paid",
            ).forEach { (key, title) ->
                g.get(key)?.takeIf { it.isJsonObject }?.let { item { gstr9Table(title, it) } }
            }
            g.get("table_17_outward_hsn")?.takeIf { it.isJsonArray }?.asJsonArray?.let { item { gstr9HsnRows(it) } }
            item { gstr9Footer(g) }
        }
    }
}

@Composable
private fun TdsTab(vm: ComplianceViewModel) {
    val t = vm.tds
    LazyColumn(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        contentPadding = PaddingValues(vertical = 8.dp),
    ) {
        item { tdsHeader(vm) }
        // The explanation line is shown even before any register has loaded.
        item { tdsSummary(t) }
        t?.let {
            item { tdsTotals(it) }
            // A null section list shows no section panels, and LazyColumn needs each section value
            // to be distinct because it forms the item key.
            items(it.sections ?: emptyList(), key = { s -> "sec-${s.section}" }) { tdsSectionItem(it) }
            // Prefixing the index keeps row keys distinct even when two rows share a bill number
            // and date.
            itemsIndexed(t.rows, key = { i, row -> "$i-${row.billNumber}${row.date}" }) { _, row -> tdsRow(row) }
            // The empty hint comes after the section panels, so totals and sections still show
            // when there are no rows.
            if (t.rows.isEmpty())
                { item { tdsEmptyRows() } }
        }
    }
}

@Composable
private fun cashFlowHeader(vm: ComplianceViewModel) {
    Period(vm) { vm.loadFlow() }
}

@Composable
private fun cashFlowSummary(f: CashFlowDto) {
    Panel { Figure("Cash and bank at the start", inr(num(f.opening))) }
}

@Composable
private fun cashFlowSection(title: String, rows: List<*>, net: String) {
    Panel {
        SectionLabel(title)
        // The list is untyped, so only CashFlowRow elements are drawn and any others are skipped.
        rows.filterIsInstance<CashFlowRow>().forEach { Figure(it.label, inr(num(it.amount))) }
        // The net figure is the server's string and is not summed from the rows above.
        Figure("Net", inr(num(net)), bold = true)
    }
}

@Composable
private fun cashFlowTotals(f: CashFlowDto) {
    Panel {
        Figure("Net change", inr(num(f.netChange)))
        Figure("Cash and bank at the end", inr(num(f.closing)), bold = true)
    }
}

@Composable
private fun gstr9Header(vm: ComplianceViewModel) {
    Period(vm) { vm.loadGstr9() }
}

@Composable
private fun gstr9Table(title: String, block: JsonElement) {
    SectionLabel(title)
    // Callers pass only elements already checked with isJsonObject.
    JsonBlock(block.asJsonObject)
}

@Composable
private fun gstr9HsnRows(rows: JsonArray) {
    SectionLabel("17 · Sales by HSN")
    // Each row is one HSN code with its taxable value and tax heads, as in the tables above.
    rows.filter { it.isJsonObject }.map { it.asJsonObject }.forEach { o ->
        val tax = listOf("igst", "cgst", "sgst", "cess").sumOf { o.get(it)?.toDoubleOrZero() ?: 0.0 }
        // The name comes from hsn_code, then hsn, and becomes "No HSN" when both are missing or
        // blank, while a missing taxable value counts as 0.
        Figure(
            (o.get("hsn_code") ?: o.get("hsn"))?.asString.orEmpty().ifBlank { "No HSN" },
            "${inr(o.get("taxable_value")?.toDoubleOrZero() ?: 0.0)} · tax ${inr(tax)}",
        )
    }
}

@Composable
private fun gstr9Footer(g: JsonObject) {
    Text(
        "Figures for the year from your books. Check them on the GST portal before you file.",
        color = GaldavioColors.textSecondary, fontSize = 12.sp,
    )
}

@Composable
private fun tdsHeader(vm: ComplianceViewModel) {
    Period(vm) { vm.loadTds() }
}

@Composable
private fun tdsSummary(t: TdsRegister?) {
    Text(
        "Tax held back on purchases from a supplier past ₹50 lakh in a year (section 194Q).",
        color = GaldavioColors.textSecondary, fontSize = 12.sp,
    )
}

@Composable
private fun tdsTotals(t: TdsRegister) {
    Panel {
        Figure("TDS held back", inr(num(t.total)), bold = true)
        // The deposit-by line appears only when the server sends a non-blank value.
        if (t.depositBy.isNotBlank()) Figure("Deposit by", t.depositBy)
    }
}

@Composable
private fun tdsSectionItem(section: TdsSection) {
    Panel {
        // A null section code leaves the heading as just "Section".
        SectionLabel("Section ${section.section.orEmpty()}")
        Figure("Held back", inr(num(section.deducted)))
        Figure("Deposited", inr(num(section.deposited)))
        Figure("Still to deposit", inr(num(section.balance)), bold = true)
    }
}

@Composable
private fun tdsRow(row: TdsRow) {
    Panel {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(row.supplier, color = GaldavioColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                // Blank parts are dropped before joining, so a row with a bill number but no date
                // or PAN shows only the bill number with no stray separators.
                Text(
                    listOf(row.billNumber, row.date, "PAN ${row.pan}".takeIf { row.pan.isNotBlank() }.orEmpty())
                        .filter { it.isNotBlank() }.joinToString(" · "),
                    color = GaldavioColors.textSecondary, fontSize = 12.sp,
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(inr(num(row.tds)), color = GaldavioColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                // The rate is shown as it arrives, with only the bill value parsed and formatted.
                Text("${row.rate}% of ${inr(num(row.billValue))}", color = GaldavioColors.textSecondary, fontSize = 12.sp)
            }
        }
    }
}

@Composable
private fun tdsEmptyRows() {
    EmptyHint("No TDS in this period", "Purchases past ₹50 lakh from one supplier in a year show here.")
}

/** A money string from the server as a number; missing or unreadable is 0. */
private fun num(v: String?): Double = v?.toDoubleOrNull() ?: 0.0

/**
 * Any exception from asDouble, such as one raised for a non-numeric string, an object or a JSON
 * null, is caught here and gives 0.0.
 */
private fun JsonElement.toDoubleOrZero(): Double =
    runCatching { this.asDouble }.getOrDefault(0.0)
