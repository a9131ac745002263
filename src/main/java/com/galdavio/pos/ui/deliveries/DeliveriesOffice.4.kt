/*
 * Edits a trip's stop list in one of two modes, switched by local state: a scrollable list of
 * stops with reorder and remove controls, or a bill picker for adding more bills from the trip's
 * branch. Both modes send their changes through the view model's tripBillsChange or through
 * moveTripBill, and the screen redraws from the TripSheetDto it is given.
 */
package com.galdavio.pos.ui.deliveries

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galdavio.pos.data.remote.TripSheetDto
import com.galdavio.pos.data.remote.TripStopDto
import com.galdavio.pos.ui.components.ErrorLine
import com.galdavio.pos.ui.components.pageInsets
import com.galdavio.pos.ui.i18n.Text

/** Edit the stops of a trip: drop or reorder bills, or add more from the branch. */
@Composable
fun TripBillsEditor(vm: DeliveriesViewModel, s: TripSheetDto) {
    // The adding flag selects the mode. The more list holds the invoice ids picked so far and is
    // cleared on both Add and Cancel, so the picker always reopens empty.
    val adding = remember { mutableStateOf(false) }
    val more = remember { mutableStateOf(emptyList<String>()) }
    // Invoice ids in the current stop order, rebuilt from s on every recomposition. They serve as
    // the picker's exclude set and as the base list for appending and moving.
    val order = s.bills.map { it.invoiceId }

    Column(pageInsets(Modifier.fillMaxSize()).padding(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        ErrorLine(vm.error)
        if (adding.value) {
            // Passing the current ids as exclude keeps bills already on the trip out of the
            // picker's choices.
            BillPicker(vm, s.trip.branchId, more.value, { more.value = it }, Modifier.weight(1f), exclude = order.toSet())
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Enabled only when at least one bill is picked and the view model is not busy.
                // The label is singular for one pick, for example "Add 1 bill", and plural
                // otherwise, for example "Add 3 bills".
                Button(
                    onClick = {
                        // Append the picked bills to the current stop order, then leave the picker
                        vm.tripBillsChange { order + more.value }
                        adding.value = false
                        more.value = emptyList()
                    },
                    enabled = more.value.isNotEmpty() && !vm.busy,
                ) { Text("Add ${more.value.size} bill${if (more.value.size == 1) "" else "s"}") }
                // Cancel leaves the picker and drops the picks without calling the view model.
                TextButton(onClick = { adding.value = false; more.value = emptyList() }) { Text("Cancel") }
            }
        } else {
            LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Keying rows by tripBillId keeps each row's identity when the order changes. The
                // index i is the row's position, which BillRow uses to move or remove it.
                itemsIndexed(s.bills, key = { _, b -> b.tripBillId }) { i, b -> BillRow(vm, b, order, i, s) }
            }
            OutlinedButton(
                onClick = { adding.value = true },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Add bills") }
        }
    }
}

/**
 * Shows one stop with its invoice number, customer, address and open balance, plus controls to
 * move or remove that stop.
 */
@Composable
private fun BillRow(vm: DeliveriesViewModel, b: TripStopDto, order: List<String>, i: Int, s: TripSheetDto) {
    Row(
        Modifier.fillMaxWidth().border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(6.dp)).padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f)) {
            Text("#${b.invoiceNumber}  ·  ${b.customerName}", fontWeight = FontWeight.SemiBold)
            // When the address is blank, the stop's status is shown in its place.
            Text(b.address.ifBlank { b.status }, style = MaterialTheme.typography.bodySmall.copy(color = MaterialTheme.colorScheme.onSurfaceVariant))
        }
        Text(Money.format(b.openBalance), style = MaterialTheme.typography.bodySmall)
        // Up passes -1 and down passes +1 as the direction, together with the row's index into
        // order.
        ReorderArrows(onUp = { moveTripBill(vm, order, i, -1, s) }, onDown = { moveTripBill(vm, order, i, +1, s) })
        // Removes the entry at index i from the list given to the lambda. The button is disabled
        // while only one bill remains, so it cannot empty the trip.
        IconButton(onClick = { vm.tripBillsChange { it.filterIndexed { idx, _ -> idx != i } } }, enabled = s.bills.size > 1) {
            Icon(Icons.Filled.Close, contentDescription = "Remove", tint = MaterialTheme.colorScheme.error, modifier = Modifier.size(18.dp))
        }
    }
}
