package com.galdavio.pos.ui.backoffice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.data.remote.GoodsReceiptDto
import com.galdavio.pos.ui.accounts.AccountDates
import com.galdavio.pos.ui.components.ListRow
import com.galdavio.pos.ui.components.formatQuantity
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.util.formatIndianCurrencyDecimal

// One goods receipt's row with its expandable item list and action buttons.
@Composable
private fun ReceiptRow(r: GoodsReceiptDto, onCancel: () -> Unit) {
    // Each row starts collapsed; tapping it toggles the item list.
    var open by remember { mutableStateOf(false) }
    // Only OPEN or PARTIAL receipts can be billed; any other status, or a null one, hides the bill
    // button.
    val canBill = r.status == "OPEN" || r.status == "PARTIAL"
    Column(Modifier.fillMaxWidth()) {
        // A null number or blank challan is left out of the subtitle rather than shown as an empty
        // segment between separators.
        ListRow(
            title = r.vendorName ?: "Supplier",
            subtitle = listOfNotNull(
                r.number,
                AccountDates.short(r.date ?: ""),
                r.challanNumber?.takeIf { it.isNotBlank() }?.let { "challan $it" },
            ).joinToString(" · "),
            amount = formatIndianCurrencyDecimal(r.value ?: 0.0),
            onClick = { open = !open },
            accentLabel = r.statusLabel,
            accentColor = statusColor(r.status),
            expanded = open,
        )
        if (open) {
            Column(
                Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // A null item list shows no item rows, but the action buttons below still appear.
                for (i in (r.items ?: emptyList())) {
                    Row(Modifier.fillMaxWidth()) {
                        Column(Modifier.weight(1f)) {
                            Text(i.productName ?: "", color = GaldavioColors.textPrimary, fontSize = 13.sp)
                            // Missing quantities show as zero and a missing unit as empty, so a
                            // row always renders.
                            Text(
                                "Received ${formatQuantity(i.quantity ?: 0.0)} ${(i.uom ?: "").lowercase()} · " +
                                    "billed ${formatQuantity(i.billedQuantity ?: 0.0)} · " +
                                    "waiting ${formatQuantity(i.unbilled ?: 0.0)}",
                                color = GaldavioColors.textSecondary, fontSize = 12.sp,
                            )
                        }
                        Text(formatIndianCurrencyDecimal(i.rate ?: 0.0),
                            color = GaldavioColors.textSecondary, fontSize = 12.sp)
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (canBill) Button(
                        onClick = { PurchaseWizardState.start(null, r) },
                        shape = RoundedCornerShape(10.dp),
                    ) { Text("Create purchase bill") }
                    // Cancel is offered only while nothing is billed, so a PARTIAL receipt keeps
                    // its bill button but loses Cancel.
                    if (r.status == "OPEN")
                        OutlinedButton(onClick = onCancel, shape = RoundedCornerShape(10.dp)) { Text("Cancel") }
                }
            }
        }
    }
}
