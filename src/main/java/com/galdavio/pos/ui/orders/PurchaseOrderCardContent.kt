/*
 * Renders the body of one purchase-order card inside a column: a heading row with the order
 * number, vendor and status pill, a summary line, an optional supplier reference, the line items,
 * and then action buttons chosen by the order's status string. The card keeps no state of its own.
 * Edit and Receive only put this order into the caller's editing or receiving holders. PDF,
 * calendar, close and delete go through the view model, and any returned file bytes are passed to
 * shareBytes.
 */
package com.galdavio.pos.ui.orders

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.data.remote.PurchaseOrderDto
import com.galdavio.pos.data.remote.num
import com.galdavio.pos.ui.accounts.AccountDates
import com.galdavio.pos.ui.components.StatusPill
import com.galdavio.pos.ui.components.inr
import com.galdavio.pos.ui.components.shareBytes
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.PurchaseOrderCardContent(
    po: PurchaseOrderDto,
    vm: OrdersViewModel,
    context: Context,
    editing: MutableState<PurchaseOrderDto?>,
    scope: kotlinx.coroutines.CoroutineScope,
    receiving: MutableState<PurchaseOrderDto?>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(po.number + " · " + po.vendorName,
            fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
            color = GaldavioColors.textPrimary, modifier = Modifier.weight(1f))
        StatusPill(statusText(po.status), statusColor(po.status))
    }
    // With no expected date this is empty, so the line reads as order date, branch and total only,
    // e.g. "<date> · <branch> · about <total>".
    val closesLabel = po.expectedDate?.let { " · expected ${AccountDates.short(it)}" } ?: ""
    Text("${AccountDates.short(po.orderDate)}$closesLabel · ${po.branchName} · about ${inr(po.total)}",
        fontSize = 12.sp, color = GaldavioColors.textSecondary)
    if (!po.reference.isNullOrBlank()) {
        Text("Supplier's quote no. ${po.reference}",
            fontSize = 12.sp, color = GaldavioColors.textSecondary)
    }
    // Each item is summarised against its received quantity under the "received" label.
    LinesSummary(po.items, "received")

    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Change the quantities / prices — only before any goods come in.
        if (po.status in setOf("DRAFT", "SENT") && po.items.all { num(it.receivedQuantity) == 0.0 }) {
            OutlinedButton({ editing.value = po }, shape = RoundedCornerShape(10.dp)) { Text("Edit") }
        }
        OutlinedButton({
            // The PDF arrives through a callback; only a success is shared, as a file named
            // "<number>.pdf".
            vm.generatePoPdf(po.id) { r -> r.onSuccess { shareBytes(context, it, "${po.number}.pdf", "application/pdf", "Share the order") } }
        }, shape = RoundedCornerShape(10.dp)) { Text("Download as PDF") }
    }

    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        if (po.status in setOf("DRAFT", "SENT")) {
            OutlinedButton({
                // The calendar file comes from a suspending call, so it runs in the caller's
                // coroutine scope rather than through a callback.
                scope.launch {
                    val raw = vm.poIcs(po.id)
                    raw.onSuccess { shareBytes(context, it, "${po.number}.ics", "text/calendar", "Add to calendar") }
                }
            }, shape = RoundedCornerShape(10.dp)) { Text("Send the delivery to my calendar") }
        }
        // PARTIAL is included so a partly received order can take further deliveries until it is
        // closed.
        if (po.status in setOf("SENT", "PARTIAL", "DRAFT")) {
            Button({ receiving.value = po }, shape = RoundedCornerShape(10.dp)) { Text("Receive") }
        }
        if (po.status == "PARTIAL") {
            // The empty callback means the card does nothing with the close result itself.
            TextButton({ vm.closePurchaseOrder(po.id) { } }) { Text("Close") }
        }
        if (po.status in setOf("DRAFT", "SENT")) {
            TextButton({ vm.deletePurchaseOrder(po.id) { } }) { Text("Delete") }
        }
    }
}
