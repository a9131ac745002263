/*
 * Compose screens for delivery trips: an editor for the ordered list of bills on a trip, and a
 * list of drivers with add and edit dialogs. The bill editor shows the id list it is given and
 * looks each bill up through the view model. Every reorder, removal or addition builds a whole new
 * list and hands it to `setBills`. The drivers screen loads drivers once on entry and keeps the
 * open dialog in local state, which the dialog's close callback clears.
 */
package com.galdavio.pos.ui.deliveries

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.data.remote.DriverDto
import com.galdavio.pos.ui.components.ScreenHeader
import com.galdavio.pos.ui.components.pageInsets

/** Review list with move-up/down, per-row remove, and an add-another bill picker that appends to the end. */
@Composable
private fun TripBillsEditor(order: List<String>, vm: DeliveriesViewModel) {
    // When true, the picker replaces the "+ Add bills" button.
    var adding by remember { mutableStateOf(false) }
    // Bill ids picked in the picker that are not yet saved; they join the trip only when the
    // picker's done callback runs.
    var more by remember { mutableStateOf(emptyList<String>()) }

    // Moves the bill at [i] by [d] places (clamped to the list) and saves the new order.
    fun move(i: Int, d: Int) {
        // Works on a copy, so the trip order changes only through `setBills`.
        val o = order.toMutableList()
        val x = o.removeAt(i)
        // After the removal the list is one shorter, so coercing to `o.size` allows insertion at
        // the end. For example, [a,b,c] with move(1, 1) removes b to give [a,c], then inserts at 2
        // to give [a,c,b].
        o.add((i + d).coerceIn(0, o.size), x)
        vm.setBills(o)
    }

    Column(Modifier.fillMaxWidth()) {
        // The empty message is hidden while the picker is open.
        if (order.isEmpty() && !adding) Text("No bills yet.", color = Muted)
        LazyColumn(Modifier.heightIn(max = 360.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Rows are keyed by bill id, and lazy-list keys must be unique, so the same id must
            // not appear twice in the order.
            itemsIndexed(order, key = { _, id -> id }) { i, id ->
                val b = vm.billById(id)
                Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Surface2).padding(10.dp)) {
                    Column {
                        // Falls back to the last six characters of the id when the bill or its
                        // number is missing.
                        Text(b?.no?.let { "Invoice #$it" } ?: id.takeLast(6), fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // Null parts are dropped, so an unknown bill shows an empty second line.
                        Text(listOfNotNull(b?.customerName, b?.let { fmtMoney(it.total) }).joinToString(" · "), color = Muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                            TextButton(enabled = i > 0, onClick = { move(i, -1) }) { Text("↑", fontSize = 18.sp) }
                            TextButton(enabled = i < order.lastIndex, onClick = { move(i, 1) }) { Text("↓", fontSize = 18.sp) }
                            // Removes by position, not by value.
                            TextButton(onClick = { vm.setBills(order.filterIndexed { j, _ -> j != i }) }) { Text("Remove", color = Danger) }
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        if (adding) {
            // Already-listed ids are excluded from the picker, and tapping a bill toggles it in or
            // out of the staged set. On done, the staged ids are appended in the order they were
            // picked.
            AddBillsMultiPicker(vm, exclude = order.toSet() + more, selected = more, onToggle = { more = if (it in more) more - it else more + it }, onDone = {
                vm.setBills(order + more)
                more = emptyList()
                adding = false
            })
        } else {
            OutlinedButton(onClick = { adding = true }, modifier = Modifier.fillMaxWidth()) { Text("+ Add bills") }
        }
    }
}

// --- Drivers ---------------------------------------------------------------

@Composable
fun DriversScreen(vm: DeliveriesViewModel) {
    // Keyed on Unit, so the load runs once each time the screen enters composition.
    LaunchedEffect(Unit) { vm.loadDrivers() }
    var editing by remember { mutableStateOf<DriverDto?>(null) }
    var adding by remember { mutableStateOf(false) }
    ScreenHeader("Drivers", { vm.setPage(null) }, vm.busy, action = {
        TextButton(onClick = { adding = true }) { Text("+ New") }
    })
    LazyColumn(pageInsets(Modifier.fillMaxSize()).padding(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Text(
                "Drivers tagged here can be picked for delivery trips. Manage them from the Office app.",
                color = Muted, style = MaterialTheme.typography.bodyMedium,
            )
        }
        // Tapping a row opens the edit dialog for that driver.
        items(vm.drivers, key = { it.id }) { d -> DriverRow(d) { editing = d } }
        if (vm.drivers.isEmpty()) {
            // Shown below the intro text only when the loaded list is empty.
            item { Text("No drivers yet. Tap + New.", color = Muted) }
        }
    }
    // A null driver opens the dialog for a new driver; each dialog closes by resetting its own
    // state.
    if (adding) DriverDialog(vm, null) { adding = false }
    editing?.let { d -> DriverDialog(vm, d) { editing = null } }
}
