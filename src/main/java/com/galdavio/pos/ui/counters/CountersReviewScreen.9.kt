package com.galdavio.pos.ui.counters

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.data.remote.ReviewShiftDto
import com.galdavio.pos.data.store.SignedIn
import com.galdavio.pos.ui.components.MoneyText
import com.galdavio.pos.ui.components.inr
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.util.formatServerTime

/**
 * Summary row for a counter's last closed shift: close time, cashier,
 * counted vs expected, who closed it and who a shortage was charged to,
 * the difference, and the charge / print actions.
 */
@Composable
private fun LastCloseRow(
    s: ReviewShiftDto,
    onPrintSummary: () -> Unit,
    onChargeOwner: () -> Unit,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Weight 1 gives the text column the leftover width, so the amount and buttons keep their
        // natural size.
        Column(Modifier.weight(1f)) {
            // A shift with no end time shows its start time instead.
            Text(
                formatServerTime(s.endTime ?: s.startTime, "d MMM, h:mm a"),
                color = GaldavioColors.textPrimary, fontSize = 13.sp,
            )
            // A blank or missing cashier reads "Cashier", and a null counted value shows a dash
            // rather than zero.
            Text(
                "${s.cashier.orEmpty().ifBlank { "Cashier" }} · counted ${s.countedValue()?.let { inr(it) } ?: "—"} of ${inr(s.expectedValue())}",
                color = GaldavioColors.textSecondary, fontSize = 12.sp, maxLines = 1,
            )
            // The "closed by" line appears only when someone other than the cashier closed the
            // shift; names that differ only in letter case count as the same person.
            if (!s.closedBy.isNullOrBlank() && !s.closedBy.equals(s.cashier, ignoreCase = true)) {
                Text("closed by ${s.closedBy}",
                    color = GaldavioColors.textSecondary, fontSize = 12.sp, maxLines = 1)
            }
            if (!s.shortChargedTo.isNullOrBlank()) {
                Text("charged to ${s.shortChargedTo}",
                    color = GaldavioColors.textSecondary, fontSize = 12.sp, maxLines = 1)
            }
        }
        MoneyText(
            s.differenceValue(), signed = true, colored = true,
            fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
        )
        // Charging is offered only for an uncharged shortage of a non-owner
        // cashier, and only to owners and managers.
        if (s.differenceValue() < -0.004
            && s.shortChargedTo.isNullOrBlank()
            && s.cashierIsOwner != true
            && (SignedIn.role == "OWNER" || SignedIn.role == "MANAGER")
        ) {
            // The -0.004 threshold rather than 0 keeps a rounding residue such as -0.003 from
            // counting as a shortage, while -0.01 does.
            TextButton(onClick = onChargeOwner,
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)) {
                Text("Charge", fontSize = 12.sp)
            }
        }
        // Print is offered for every shift, whatever the role or difference.
        TextButton(onClick = onPrintSummary,
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)) {
            Text("Print", fontSize = 12.sp)
        }
    }
}
