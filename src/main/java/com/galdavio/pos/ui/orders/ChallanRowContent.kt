/*
 * Draws one challan entry inside a column: a header row with a tick box, number and party, and
 * status pill, then a detail line, a lines summary, a PDF button and, for challans still out,
 * action buttons. The tick set and the billing and returning slots are state held by the caller;
 * this code only reads and writes them.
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
import com.galdavio.pos.data.remote.ChallanDto
import com.galdavio.pos.ui.accounts.AccountDates
import com.galdavio.pos.ui.components.StatusPill
import com.galdavio.pos.ui.components.inr
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors

/**
 * The caller owns all three MutableState parameters, so several rows can share one tick set and
 * one billing or returning slot.
 */
@Composable
internal fun ColumnScope.ChallanRow(
    challan: ChallanDto,
    ticked: MutableState<Set<String>>,
    viewModel: OrdersViewModel,
    context: Context,
    billing: MutableState<ChallanDto?>,
    returning: MutableState<ChallanDto?>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Each toggle assigns a new set instead of changing the old one. For example, ticking "b"
        // turns {"a"} into {"a","b"}, and unticking gives {"a"} back. Ticking an id already in the
        // set leaves it unchanged.
        Checkbox(
            checked = challan.id in ticked.value,
            onCheckedChange = { on ->
                ticked.value = if (on) ticked.value + challan.id
                    else ticked.value - challan.id
            },
        )
        // The weight(1f) modifier lets the title take all spare width, so the status pill sits at
        // the row's right end.
        Text(
            challan.number + " · " + challan.partyName,
            fontWeight = FontWeight.SemiBold,
            fontSize = 15.sp,
            color = GaldavioColors.textPrimary,
            modifier = Modifier.weight(1f),
        )
        StatusPill(
            statusText(challan.status),
            statusColor(challan.status),
        )
    }
    // The vehicle part is added only when it is not blank, and the due-back part only when it is
    // non-null. A challan with neither shows just date · purpose · value.
    Text(
        buildString {
            append(AccountDates.short(challan.challanDate))
            append(" · ")
            append(challan.purposeLabel)
            append(" · ")
            append(inr(challan.value))
            if (challan.vehicleNumber.isNotBlank()) {
                append(" · ")
                append(challan.vehicleNumber)
            }
            if (challan.dueBackOn != null) {
                append(" · back by ")
                append(challan.dueBackOn)
            }
        },
        fontSize = 12.sp,
        color = GaldavioColors.textSecondary,
    )
    LinesSummary(challan.items, "billed")

    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        OutlinedButton(
            onClick = { viewModel.viewChallanPdf(context, challan.id) },
            shape = RoundedCornerShape(10.dp),
        ) { Text("View PDF") }
    }
    // Challans with any other status show only the View PDF button.
    if (challan.status in setOf("OPEN", "PARTIAL")) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Only challans sent on approval can be billed as a sale.
            if (challan.purpose == "APPROVAL") {
                // This only stores the challan in the caller's billing slot; nothing else runs
                // here.
                Button(
                    onClick = { billing.value = challan },
                    shape = RoundedCornerShape(10.dp),
                ) { Text("Convert to sale") }
            }
            // This stores the challan in the caller's returning slot, and it is offered for every
            // purpose, not only approval.
            OutlinedButton(
                onClick = { returning.value = challan },
                shape = RoundedCornerShape(10.dp),
            ) { Text("Receive back") }
        }
    }
}
