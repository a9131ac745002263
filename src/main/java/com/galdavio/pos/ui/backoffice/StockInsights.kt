/*
 * Shows a back-office screen of stock figures for the device's branch, fetched from the growth
 * API. Insights for a chosen day window and the reorder suggestions load in separate effects into
 * remembered state, where null means not loaded yet. The selected tab then decides whether
 * Overview, Rows or OrderList draws the body. Overview tiles switch tabs through a callback. The
 * order tab's button drafts purchase orders and then reloads the suggestions. Both loads report
 * into one error line, and an insights error wins over a suggestions error.
 */
package com.galdavio.pos.ui.backoffice

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.InsightRowDto
import com.galdavio.pos.data.remote.InsightsDto
import com.galdavio.pos.data.remote.ReorderRowDto
import com.galdavio.pos.data.remote.problem
import com.galdavio.pos.data.store.DeviceBranch
import com.galdavio.pos.ui.components.ErrorLine
import com.galdavio.pos.ui.components.LoadingRows
import com.galdavio.pos.ui.components.formatQuantity
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.util.formatIndianCurrencyDecimal

import kotlinx.coroutines.launch

/**
 * Stock insights: an overview, item lists computed over a chosen number of days, and the
 * reorder suggestions grouped by supplier.
 */
@Composable
fun StockInsightsScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The client is remembered, so recompositions reuse one instance instead of calling
    // ApiClient.growth() again.
    val api = remember { ApiClient.growth() }
    val scope = rememberCoroutineScope()
    var tab by remember { mutableStateOf(InsightTab.OVERVIEW) }
    // The window starts at 90 days. Any change re-keys the insights effect below and so triggers a
    // refetch.
    var days by remember { mutableIntStateOf(90) }
    // These holders are MutableState objects read through .value. For data and order, null stands
    // for "still loading", which the body uses to show LoadingRows.
    val data = remember { mutableStateOf<InsightsDto?>(null) }
    val order = remember { mutableStateOf<List<ReorderRowDto>?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val orderError = remember { mutableStateOf<String?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    // The same branch value goes to the insights, suggestions and purchase-order requests.
    val branch = DeviceBranch.id ?: ""

    // The insights refetch whenever the day window changes.
    LaunchedEffect(days) {
        // Clearing data first makes the non-order tabs fall back to LoadingRows while the new
        // window loads, instead of showing figures for the old window.
        data.value = null
        try {
            val r = api.stockInsights(days, branch)
            // The error is cleared only on success. After a failure, data stays null, so the
            // loading rows remain under the error line.
            if (r.isSuccessful) { data.value = r.body(); error.value = null } else error.value = r.problem()
        } catch (e: Exception) {
            error.value = "Can't reach the server."
        }
    }
    // Reorder suggestions load once: they feed the order tab and the overview's count.
    LaunchedEffect(Unit) {
        try {
            // A missing body on success becomes an empty list, which the order tab shows as
            // "nothing to order" rather than loading forever; a failed request leaves it null.
            val r = api.reorderSuggestions(branch)
            // orderError has its own slot, so a suggestions failure doesn't overwrite or clear an
            // insights error.
            if (r.isSuccessful) order.value = r.body().orEmpty() else orderError.value = r.problem()
        } catch (e: Exception) {
            // Left unset when the suggestions can't be fetched.
            orderError.value = "Can't reach the server."
        }
    }

    // The screen stacks a header, tab chips, the day-window chips, the error and success lines,
    // and a body that takes all remaining height.
    Column(modifier = modifier.background(GaldavioColors.background)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(GaldavioColors.surface)
                .padding(horizontal = 4.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
            Text("Stock insights", fontSize = 20.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        }

        // Tabs as a horizontally scrolling row of chips.
        Row(
            modifier = Modifier
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            InsightTab.entries.forEach { t ->
                FilterChip(selected = tab == t, onClick = { tab = t }, label = { Text(t.title) })
            }
        }

        // The day-window row is hidden on the order tab, because the suggestions request takes no
        // day count.
        if (tab != InsightTab.ORDER) {
            Row(
                modifier = Modifier.padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Last", color = GaldavioColors.textSecondary, fontSize = 13.sp)
                // Tapping a chip sets days, which refetches. The chip matching the current window
                // is marked only by its container colour.
                listOf(30, 90, 180, 365).forEach { d ->
                    AssistChip(
                        onClick = { days = d },
                        label = { Text("$d days") },
                        colors = AssistChipDefaults.assistChipColors(
                            containerColor = if (days == d) GaldavioColors.selectedRowBg else GaldavioColors.surface,
                        ),
                    )
                }
            }
        }

        (error.value ?: orderError.value)?.let { Box(modifier = Modifier.padding(12.dp)) { ErrorLine(it) } }
        // Set only after purchase orders are drafted successfully.
        message.value?.let {
            Text(it, color = GaldavioColors.successGreen, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 12.dp))
        }

        // data is read once into d, so the when below tests and uses the same snapshot.
        val d = data.value
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            when {
                // The order tab is matched before the d == null case, so it renders even while
                // insights are loading or have failed.
                tab == InsightTab.ORDER -> OrderList(
                    rows = order.value,
                    onMake = {
                        scope.launch {
                            // The error is cleared before drafting, so a stale message doesn't sit
                            // beside the new result. The request body carries only the branch id.
                            error.value = null
                            try {
                                val r = api.purchaseOrdersFromReorder(mapOf("branch_id" to branch))
                                if (r.isSuccessful) {
                                    message.value = "Purchase orders drafted."
                                    // After a successful draft, the suggestions are fetched again
                                    // so the list reflects what was ordered. order.value is not
                                    // reset to null here, so the old list stays visible until the
                                    // reply arrives.
                                    val s = api.reorderSuggestions(branch)
                                    if (s.isSuccessful) order.value = s.body().orEmpty() else error.value = s.problem()
                                } else {
                                    error.value = r.problem()
                                }
                            } catch (e: Exception) {
                                error.value = "Can't reach the server."
                            }
                        }
                    },
                )
                d == null -> LoadingRows()
                else -> when (tab) {
                    // The count is the size of the suggestions list. It reads 0 while that list is
                    // still null, because orEmpty() turns null into an empty list.
                    InsightTab.OVERVIEW -> Overview(d, order.value.orEmpty().size, go = { tab = it })
                    // Best sellers by revenue first.
                    InsightTab.MOVERS -> Rows(
                        rows = d.items.filter { it.sold > 0 }.sortedByDescending { it.revenue },
                        empty = "No sales in these days.",
                        detail = { r ->
                            val stock = r.daysLeft?.let { dd -> " · stock for $dd days" } ?: ""
                            "${r.abc ?: "C"} · sold ${formatQuantity(r.sold)} · ${formatIndianCurrencyDecimal(r.revenue)} · sell-through ${r.sellThrough.toInt()}%$stock"
                        },
                    )
                    // Stock that hasn't sold, most money tied up first.
                    InsightTab.DEAD -> {
                        // Only items that hold stock and sold nothing in the window qualify. A
                        // null stockValue sorts as 0.0.
                        val rows = d.items.filter { it.stock > 0 && it.sold <= 0.0 }
                            .sortedByDescending { it.stockValue ?: 0.0 }
                        Rows(
                            rows = rows,
                            empty = "Nothing here: everything in stock sold in the last ${d.summary.days} days.",
                            detail = { r ->
                                "${formatQuantity(r.stock)} ${r.uom.lowercase()} in stock" +
                                    (r.stockValue?.let { v -> " · ${formatIndianCurrencyDecimal(v)} tied up" } ?: "") +
                                    (r.daysSinceSale?.let { x -> " · last sold $x days ago" } ?: " · never sold")
                            },
                        )
                    }
                    // Worst margin first.
                    else -> Rows(
                        rows = d.items.filter { it.revenue > 0 && it.marginPct != null }.sortedBy { it.marginPct },
                        empty = "Margins show for those who can see costs.",
                        detail = { r ->
                            "Margin ${r.marginPct}% · ${formatIndianCurrencyDecimal(r.margin ?: 0.0)} on ${formatIndianCurrencyDecimal(r.revenue)} of sales"
                        },
                    )
                }
            }
        }
    }
}

/**
 * Overview lays out five tiles from the summary. The first two have no click action. The last
 * three jump to the dead-stock, order and movers tabs through go.
 */
@Composable
private fun Overview(d: InsightsDto, toOrder: Int, go: (InsightTab) -> Unit) {
    val s = d.summary
    LazyColumn(
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Tile("Stock on hand", formatIndianCurrencyDecimal(s.stockValue), "at cost", null)
        }
        item {
            Tile(
                "Last ${s.days} days",
                "${formatIndianCurrencyDecimal(s.revenue)} · ${s.items} items",
                "margin ${formatIndianCurrencyDecimal(s.margin)}",
                null,
            )
        }
        item {
            Tile(
                "Capital that's stuck",
                formatIndianCurrencyDecimal(s.deadStockValue),
                "${s.deadStockItems} items haven't moved",
            ) { go(InsightTab.DEAD) }
        }
        item {
            // toOrder comes from the suggestions list, not from the insights summary, so it can
            // differ from the summary's window.
            Tile("To order", "$toOrder", "items below their level") { go(InsightTab.ORDER) }
        }
        item {
            Tile("Best sellers", "${s.aItems} items", "bring most of the sales over the last ${s.days} days") { go(InsightTab.MOVERS) }
        }
    }
}

/**
 * One card holding a label, a large value and a smaller line beneath.
 */
@Composable
private fun Tile(label: String, value: String, sub: String, onClick: (() -> Unit)?) {
    // Surface's onClick must not be null, so a no-op is passed instead. enabled = false then keeps
    // tiles without an action from reacting to taps.
    Surface(
        onClick = onClick ?: {},
        enabled = onClick != null,
        shape = RoundedCornerShape(12.dp),
        color = GaldavioColors.surface,
        border = BorderStroke(1.dp, GaldavioColors.border),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(label, color = GaldavioColors.textSecondary, fontSize = 13.sp)
            Text(value, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
            Text(sub, color = GaldavioColors.textTertiary, fontSize = 12.sp)
        }
    }
}

/**
 * Rows shows one name-and-detail entry per row. The caller supplies the detail text, so each tab
 * formats its own line.
 */
@Composable
private fun Rows(rows: List<InsightRowDto>, empty: String, detail: (InsightRowDto) -> String) {
    // With no rows, only the caller's empty text is drawn, and the early return skips the list
    // entirely.
    if (rows.isEmpty()) {
        Text(empty, color = GaldavioColors.textSecondary, fontSize = 14.sp, modifier = Modifier.padding(16.dp))
        return
    }
    LazyColumn(contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)) {
        // Items are keyed by id. Compose lazy lists reject duplicate keys, so ids must be unique
        // within rows.
        items(rows, key = { it.id }) { r ->
            Column(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                Text(r.name, fontWeight = FontWeight.Medium)
                Text(detail(r), color = GaldavioColors.textSecondary, fontSize = 13.sp)
            }
        }
    }
}

/**
 * Draws the reorder tab from the suggestions list. null, empty and non-empty each get a different
 * view.
 */
@Composable
private fun OrderList(rows: List<ReorderRowDto>?, onMake: () -> Unit) {
    when {
        // null covers both "still loading" and "fetch failed", so after a failure the loading rows
        // stay under the error line.
        rows == null -> LoadingRows()
        rows.isEmpty() -> Text(
            "Nothing to order: everything is above its level and won't run out in two weeks.",
            color = GaldavioColors.textSecondary,
            fontSize = 14.sp,
            modifier = Modifier.padding(16.dp),
        )
        else -> {
            Column {
                // weight(1f) lets the list take the leftover height, which keeps the button below
                // it on screen.
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                ) {
                    // Grouped by vendor; blank vendors share one heading.
                    rows.groupBy { it.vendor.ifBlank { "No supplier yet" } }.forEach { (vendor, list) ->
                        item {
                            Text(vendor, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 8.dp))
                        }
                        // Every group adds items to the same LazyColumn, so productId must be
                        // unique across all vendors, not just within one.
                        items(list, key = { it.productId }) { row ->
                            Text(row.name, modifier = Modifier.padding(vertical = 4.dp))
                        }
                    }
                }
                // The button appears only when there is at least one suggestion, since the empty
                // and loading cases return earlier.
                Button(
                    onClick = onMake,
                    modifier = Modifier.fillMaxWidth().padding(12.dp),
                    shape = RoundedCornerShape(10.dp),
                ) { Text("Make purchase orders") }
            }
        }
    }
}
