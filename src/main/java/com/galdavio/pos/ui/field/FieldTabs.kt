/*
 * Builds the four main tabs of the field sales screen (Today, Shops, Orders and Cash) as Compose
 * functions that all read state from one shared FieldViewModel. Each tab starts a LaunchedEffect
 * that asks the view model to load its data, shows a ScreenHeader whose sync indicator follows
 * vm.loading, and lays out the results in a LazyColumn. Taps lead elsewhere through vm.open,
 * vm.openShop, vm.openOrder or by setting vm.tab. Private helpers draw the rows of the Today and
 * Cash tabs. Amounts within 0.004 of zero count as zero when deciding whether to show dues or a
 * handover difference.
 */
package com.galdavio.pos.ui.field

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.data.remote.FieldBeatToday
import com.galdavio.pos.data.remote.FieldCollectionRow
import com.galdavio.pos.data.remote.FieldShopDto
import com.galdavio.pos.data.remote.FieldTodayDto
import com.galdavio.pos.data.remote.FieldTotals
import com.galdavio.pos.ui.components.EmptyHint
import com.galdavio.pos.ui.components.ErrorLine
import com.galdavio.pos.ui.components.FAB_CLEARANCE
import com.galdavio.pos.ui.components.FabBox
import com.galdavio.pos.ui.components.ListRow
import com.galdavio.pos.ui.components.ScreenHeader
import com.galdavio.pos.ui.components.SectionLabel
import com.galdavio.pos.ui.components.StatusTone
import com.galdavio.pos.ui.components.inr
import com.galdavio.pos.ui.components.pageInsets
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.staff.CheckInButton
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.util.formatServerTime
import java.util.Calendar

// A shop list row: dues on the right, an optional visited tick on the left.
@Composable
private fun ShopRow(s: FieldShopDto, tick: Boolean? = null, onClick: () -> Unit) {
    // A null dues value counts as zero. Only amounts above 0.004 show a trailing figure and the
    // "due" label, so a value such as 0.003 shows neither.
    val due = s.dues ?: 0.0
    // With tick null, as on the Shops tab, there is no leading icon. True gives a green check and
    // false gives a grey empty circle. The approval note appears only when approval is exactly
    // "PENDING".
    ListRow(
        title = s.name ?: "",
        subtitle = shopMeta(s),
        trailing = if (due > 0.004) due else null,
        trailingLabel = if (due > 0.004) "due" else null,
        trailingColor = GaldavioColors.dangerRed,
        onClick = onClick,
        pending = if (s.approval == "PENDING") "Waiting for approval" to StatusTone.Warn else null,
        leading = tick?.let { { Icon(if (it) Icons.Default.CheckCircle else Icons.Default.RadioButtonUnchecked, contentDescription = if (it) "Done" else "Not visited yet", tint = if (it) GaldavioColors.successGreen else GaldavioColors.textTertiary) } },
    )
}

// TODAY — greeting, shortcuts, day totals and the planned beats with their stops.
@Composable
fun FieldToday(vm: FieldViewModel) {
    // Keyed on Unit, so this load runs once when the tab enters composition and not on each
    // recomposition; the Sync button calls loadToday again.
    LaunchedEffect(Unit) { vm.loadToday() }
    val d = vm.today
    val t = d?.totals
    // The hour is remembered, so the greeting stays fixed while the tab stays composed. Hour 11
    // gives morning, 12 to 16 gives afternoon, and 17 or later gives evening.
    val hour = remember { Calendar.getInstance().get(Calendar.HOUR_OF_DAY) }
    val greet = when { hour < 12 -> "Good morning"; hour < 17 -> "Good afternoon"; else -> "Good evening" }
    Column(Modifier.fillMaxSize()) {
        // The subtitle takes the first ten characters of the server date and adds a midnight time
        // before formatting it as weekday, day and month. Back is hidden because this is a
        // top-level tab.
        ScreenHeader(
            "Today",
            onBack = {},
            syncing = vm.loading,
            sub = d?.date?.let { formatServerTime(it.take(10) + "T00:00:00", "EEEE, d MMM") },
            showBack = false,
            actions = {
                IconButton({ vm.loadToday() }) { Icon(Icons.Default.Sync, contentDescription = "Sync now") }
                IconButton({ vm.open(FieldPage.Me) }) { Icon(Icons.Default.Person, contentDescription = "Profile") }
            },
        )
        // The weight lets the list take all the height left below the header.
        LazyColumn(Modifier.weight(1f).pageInsets(), contentPadding = PaddingValues(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item { todayGreeting(greet, d) }
            item { MyDayLink() }
            item { todayActions(vm) }
            // The totals cards appear only when the loaded day carries totals.
            if (t != null) item { todayTotals(t) }
            val beats = d?.beats ?: emptyList()
            // Loaded, but no beat has any stop planned.
            if (d != null && beats.all { it.stops.isNullOrEmpty() }) item { todayEmpty() }
            // Only beats that have stops get a header and rows. The "h" and "b" prefixes keep the
            // two item keys of one beat apart.
            beats.filter { !it.stops.isNullOrEmpty() }.forEach { b ->
                item(key = "h${b.id}") { beatHeader(b) }
                item(key = "b${b.id}") { beatRows(b, vm) }
            }
            // First load still running with nothing to show yet.
            if (d == null && vm.loading) item {
                Text("Loading…", color = GaldavioColors.textTertiary)
            }
        }
    }
}

// SHOPS — searchable shop list with an add-shop button.
@Composable
fun FieldShops(vm: FieldViewModel) {
    // Loads the list once on entry; typing in the search field reloads it.
    LaunchedEffect(Unit) { vm.loadShops() }
    Column(Modifier.fillMaxSize()) {
        ScreenHeader("Shops", onBack = {}, syncing = vm.loading, showBack = false)
        // FabBox takes the rest of the height and carries the add-shop action.
        FabBox("Add a shop", { vm.open(FieldPage.AddShop) }, Modifier.weight(1f)) {
            Column(Modifier.fillMaxSize().pageInsets()) {
                // Search is debounced by 300 ms.
                OutlinedTextField(vm.shopQuery, { vm.shopQuery = it; vm.loadShops(300L) }, Modifier.fillMaxWidth().padding(vertical = 10.dp), placeholder = { Text("Name or owner") }, leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) }, singleLine = true)
                ErrorLine(vm.error)
                LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = FAB_CLEARANCE)) {
                    // The empty message waits until loading ends. Its wording depends on whether a
                    // query is typed.
                    if (vm.shops.isEmpty() && !vm.loading) item { Text(if (vm.shopQuery.isBlank()) "No shops yet. Once approved, shops appear here." else "No shops match \"${vm.shopQuery}\".", color = GaldavioColors.textSecondary) }
                    items(vm.shops, key = { it.id }) { s ->
                        ShopRow(s, onClick = { vm.openShop(s) })
                    }
                }
            }
        }
    }
}

// ORDERS — order list with a status filter.
@Composable
fun FieldOrders(vm: FieldViewModel) {
    // Keyed on orderFilter, so the first composition loads the list, and each chip tap, which only
    // sets the filter, starts a fresh load.
    LaunchedEffect(vm.orderFilter) { vm.loadOrders() }
    Column(Modifier.fillMaxSize()) {
        ScreenHeader("Orders", onBack = {}, syncing = vm.loading, showBack = false)
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each entry is destructured into the filter key the view model stores and the chip
            // label.
            ORDER_FILTERS.forEach { (key, label) ->
                FilterChip(selected = vm.orderFilter == key, onClick = { vm.orderFilter = key }, label = { Text(label) })
            }
        }
        ErrorLine(vm.error)
        LazyColumn(Modifier.weight(1f).pageInsets()) {
            if (vm.orders.isEmpty() && !vm.loading) item { Text("No orders in this view.", color = GaldavioColors.textSecondary, modifier = Modifier.padding(vertical = 8.dp)) }
            items(vm.orders, key = { it.id }) { o ->
                val status = (o.status ?: "PENDING").lowercase()
                // Rows with a null id do nothing on tap. With no createdAt the subtitle ends in a
                // bare separator.
                ListRow(
                    title = o.retailerName ?: "—",
                    subtitle = "${(o.totalAmount ?: 0.0).inr()} · ${o.createdAt?.let { formatServerTime(it, "d MMM") } ?: ""}",
                    onClick = { o.id?.let { vm.openOrder(it) } },
                    pending = if (o.pendingSync) "Will publish on its own" to StatusTone.Warn else null,
                    badge = status.replaceFirstChar { it.uppercase() },
                    badgeTone = statusTone(status),
                )
            }
        }
    }
}

// CASH — balance, mark collected, requests, handovers.
@Composable
fun FieldCash(vm: FieldViewModel) {
    // Loads once on entry; the Refresh button below calls the same load again.
    LaunchedEffect(Unit) { vm.loadCash() }
    Column(Modifier.fillMaxSize()) {
        ScreenHeader("Cash", onBack = {}, syncing = vm.loading, showBack = false)
        LazyColumn(Modifier.weight(1f).pageInsets(), contentPadding = PaddingValues(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item { cashHeader(vm) }
            item { cashBalance(vm) }
            item { cashTools(vm) }
            // The pending drops section appears only when the loaded collections list has entries.
            val cols = vm.collections?.collections ?: emptyList()
            if (cols.isNotEmpty()) {
                item { SectionLabel("Pending drops") }
                item { collectionRows(cols) }
            }
            item { SectionLabel("My handover requests") }
            // The handover section label always shows; the placeholder text replaces the rows when
            // there are none.
            if (vm.handovers.isEmpty()) {
                item {
                    Text("No requests yet.", color = GaldavioColors.textTertiary, style = MaterialTheme.typography.bodyMedium)
                }
            } else {
                item {
                    handoverRows(vm)
                }
            }
        }
    }
}

// The rows of the Today tab.
@Composable
private fun todayGreeting(greet: String, d: FieldTodayDto?) {
    // A blank or missing salesman name falls back to the bare greeting.
    val name = d?.salesman?.name?.takeIf { it.isNotBlank() }
    Text(if (name != null) "$greet, $name" else greet, color = GaldavioColors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
}

// Attendance for the day: the staff check-in button (hidden for a login with no staff record).
@Composable
private fun MyDayLink() {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Your attendance", color = GaldavioColors.textSecondary, fontSize = 13.sp, modifier = Modifier.weight(1f))
        CheckInButton()
    }
}

@Composable
private fun todayActions(vm: FieldViewModel) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Switches the tab by index rather than opening a page.
        OutlinedButton({ vm.tab = 1 }, Modifier.weight(1f)) { Text("Find a shop") }
        OutlinedButton({ vm.open(FieldPage.AddShop) }, Modifier.weight(1f)) { Text("Add a shop") }
    }
}

@Composable
private fun todayTotals(t: FieldTotals) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Null counts show as zero, so an empty day reads "0 of 0".
            FigureCard("Shops visited", Modifier.weight(1f), text = "${t.stopsDone ?: 0} of ${t.stops ?: 0}")
            FigureCard("Orders", Modifier.weight(1f), text = "${t.ordersToday ?: 0}")
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FigureCard("Collected today", Modifier.weight(1f), amount = t.collectedToday ?: 0.0)
            FigureCard("Cash you hold", Modifier.weight(1f), amount = t.cashHeld ?: 0.0)
        }
    }
}

@Composable
private fun todayEmpty() = EmptyHint("No route today", "No beat is planned for today. Find any shop under Shops.")

@Composable
private fun beatHeader(b: FieldBeatToday) {
    val stops = b.stops.orEmpty()
    // Only stops whose done flag is true count, so a null flag counts as not done. Three stops
    // with one done and no beat name give "Beat · 1 of 3 done".
    SectionLabel("${b.name ?: "Beat"} · ${stops.count { it.done == true }} of ${stops.size} done")
}

@Composable
private fun beatRows(b: FieldBeatToday, vm: FieldViewModel) {
    // The tick is true only when done is true, so every stop shows either a check or an empty
    // circle.
    Column { b.stops.orEmpty().forEach { s -> ShopRow(s, tick = s.done == true) { vm.openShop(s) } } }
}

// The rows of the Cash tab.
@Composable
private fun cashHeader(vm: FieldViewModel) {
    Text("Cash you collected and still hold. Hand it over at the office.", color = GaldavioColors.textSecondary, fontSize = 13.sp)
    // Errors from any cash load appear inside this first list item.
    ErrorLine(vm.error)
}

@Composable
private fun cashBalance(vm: FieldViewModel) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The held amount comes from the collections result and shows 0.0 until it has loaded.
        FigureCard("Cash you hold", Modifier.weight(1f), amount = vm.collections?.cashHeld ?: 0.0)
        FigureCard("Collected this week", Modifier.weight(1f), amount = vm.weekTotal ?: 0.0)
    }
}

@Composable
private fun cashTools(vm: FieldViewModel) {
    OutlinedButton({ vm.loadCash() }, Modifier.fillMaxWidth()) { Text("Refresh") }
}

@Composable
private fun collectionRows(cols: List<FieldCollectionRow>) {
    Column {
        cols.forEach { c ->
            ListRow(
                title = c.party ?: "",
                subtitle = listOfNotNull(c.receiptNumber, shortTime(c.createdAt), if (c.mode == "CASH") "Cash" else c.mode).joinToString(" · "),
                trailing = c.amount ?: 0.0,
                onClick = {},
            )
        }
    }
}

@Composable
private fun handoverRows(vm: FieldViewModel) {
    Column {
        vm.handovers.forEach { h ->
            val diff = h.difference ?: 0.0
            ListRow(
                title = shortDay(h.createdAt),
                subtitle = h.receivedBy?.let { "Taken by $it" } ?: "",
                trailing = h.counted ?: 0.0,
                onClick = {},
                badge = if (kotlin.math.abs(diff) > 0.004) "${if (diff < 0) "Short" else "Over"} ${rs(kotlin.math.abs(diff))}" else null,
                badgeTone = StatusTone.Warn,
            )
        }
    }
}
