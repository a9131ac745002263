/*
 * Renders one sales order as a card inside a column: a header row with title and status, a dates
 * and branch line, an optional customer reference, a line summary, a pre-GST total and
 * status-dependent action buttons. The caller owns three MutableState holders that this code
 * writes to: the set of ticked order ids, the order being billed and the order placed in editing.
 * The edit and print actions go straight to the view model instead.
 */
package com.galdavio.pos.ui.orders

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.data.remote.SalesOrderDto
import com.galdavio.pos.data.remote.num
import com.galdavio.pos.ui.accounts.AccountDates
import com.galdavio.pos.ui.components.StatusPill
import com.galdavio.pos.ui.components.inr
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors

// ==== SALES ORDER CHILD PANEL ====
@Composable
internal fun ColumnScope.SalesOrderPanelContent(
    o: SalesOrderDto,
    ticked: MutableState<Set<String>>,
    vm: OrdersViewModel,
    billing: MutableState<SalesOrderDto?>,
    context: Context,
    editing: MutableState<SalesOrderDto?>
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Only OPEN or PARTIAL orders can be ticked. Toggling assigns a new set with this id added
        // or removed, so the caller sees the change, and re-adding an id already present leaves
        // the set unchanged.
        if (o.status == "OPEN" || o.status == "PARTIAL") {
            Checkbox(
                checked = o.id in ticked.value,
                onCheckedChange = {
                    ticked.value = if (it) ticked.value + o.id else ticked.value - o.id
                }
            )
        }
        Text(
            o.number + " · " + o.partyName,
            modifier = Modifier.weight(1f),
            color = GaldavioColors.textPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold
        )
        StatusPill(statusText(o.status), statusColor(o.status))
    }
    // When deliveryDate is null the "deliver by" segment is left out entirely.
    Text(
        AccountDates.short(o.orderDate) +
            (o.deliveryDate?.let { " · deliver by " + AccountDates.short(it) } ?: "") +
            " · " + o.branchName,
        color = GaldavioColors.textSecondary,
        fontSize = 12.sp
    )
    // A null or blank reference hides this line.
    if (!o.reference.isNullOrBlank()) {
        Text(
            "Customer's order no. " + o.reference,
            color = GaldavioColors.textSecondary,
            fontSize = 12.sp
        )
    }
    LinesSummary(o.items, "billed")

    // Totals: express the order's value before GST.
    val soBefore = o.items.sumOf { num(it.quantity) * num(it.rate) - num(it.discountAmount) }
    // Each item adds quantity × rate minus its discount amount, after num converts each field; for
    // example 2 × 100 − 20 gives 180. An order with no items totals zero.
    Text(
        "Total " + inr(soBefore) + " before GST",
        color = GaldavioColors.textSecondary,
        fontSize = 12.sp
    )

    // Bill sets billing to this order, while edit calls openSalesOrder on the view model. Both
    // appear only for OPEN or PARTIAL orders.
    if (o.status == "OPEN" || o.status == "PARTIAL") {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            Button(onClick = { billing.value = o }, shape = RoundedCornerShape(10.dp)) {
                billButtonLabel()
            }
            OutlinedButton(
                onClick = { vm.openSalesOrder(o) },
                shape = RoundedCornerShape(10.dp)
            ) {
                editButtonLabel(o)
            }
        }
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Cancel needs an OPEN order where every item's invoiced quantity is zero, which an empty
        // item list also passes. The print button after it is shown for every status.
        if (o.status == "OPEN" && o.items.all { num(it.invoicedQuantity) == 0.0 }) {
            OutlinedButton(
                onClick = { editing.value = o },
                shape = RoundedCornerShape(10.dp)
            ) {
                cancelButtonLabel()
            }
        }
        OutlinedButton(
            onClick = { vm.printSalesOrder(o, context) },
            shape = RoundedCornerShape(10.dp)
        ) {
            printButtonLabel()
        }
    }
}
