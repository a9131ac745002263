package com.galdavio.pos.ui.counters

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.data.remote.DrawerMovementDto
import com.galdavio.pos.data.remote.ReviewShiftDto
import com.galdavio.pos.ui.components.FigureList
import com.galdavio.pos.ui.components.FigureRow
import com.galdavio.pos.ui.components.SectionLabel
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.util.formatServerTime
import com.galdavio.pos.util.formatShopDay

/**
 * Figures for a single open shift — the sales/float/expected-in-drawer figures
 * plus up to six cash movements.
 */
@Composable
private fun OpenShiftBody(shift: ReviewShiftDto) {
    // Blank parts are dropped before joining, so a missing start time leaves just the cashier with
    // no dangling " · " separator.
    Text(
        listOf(
            shift.cashier.ifBlank { "Cashier" },
            formatServerTime(shift.startTime, "d MMM, h:mm a").let {
                // A blank formatted time becomes an empty part, which the filter removes, so a
                // bare "Since " never shows.
                if (it.isBlank()) "" else "Since $it"
            },
        ).filter { it.isNotBlank() }.joinToString(" · "),
        color = GaldavioColors.textSecondary, fontSize = 13.sp,
    )
    val days = shiftAgeDays(shift.startTime)
    when {
        // A left-open flag takes priority over the age warning, and only one warning ever shows. A
        // null flag counts as not left open.
        shift.leftOpen == true -> {
            val openedOn = formatShopDay(shift.shopDay)
            Text(
                if (openedOn.isNotBlank()) "Left open from $openedOn — close it"
                else "Left open from an earlier day — close it",
                color = GaldavioColors.warningAmber, fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // A null age (start time not usable) or an age of zero days shows no warning. One day
        // reads as "yesterday".
        days != null && days >= 1 -> {
            Text(
                if (days == 1) "Open since yesterday — close it"
                else "Open for $days days — close it",
                color = GaldavioColors.warningAmber, fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }

    FigureList(
        rows = listOf(
            FigureRow("Opening float", shift.openingFloatValue()),
            FigureRow("Cash", shift.cashSalesValue()),
            FigureRow("UPI", shift.upiSalesValue()),
            FigureRow("Card", shift.cardSalesValue()),
            FigureRow("Credit", shift.creditSalesValue()),
        ),
        grandTotal = FigureRow("Expected in drawer", shift.expectedValue()),
    )

    if (shift.movements.isNotEmpty()) {
        SectionLabel("Cash movements")
        // At most six movements are listed to keep the card short.
        shift.movements.take(6).forEach { m ->
            MovementRow(m)
        }
        // Counts the hidden rest: 9 movements show 6 rows plus "and 3 more".
        if (shift.movements.size > 6) {
            Text(
                "and ${shift.movements.size - 6} more",
                color = GaldavioColors.textSecondary, fontSize = 12.sp,
            )
        }
    }
}

// ── Shift actions ───

@Composable
private fun ShiftActionRow(onCashDrop: () -> Unit, onCloseShift: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both buttons take weight 1f, so they split the row width evenly.
        OutlinedButton(
            onClick = onCashDrop,
            modifier = Modifier.weight(1f).height(40.dp),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = GaldavioColors.primaryBlue),
        ) { Text("Cash Drop", fontWeight = FontWeight.Bold, fontSize = 13.sp) }
        Button(
            onClick = onCloseShift,
            modifier = Modifier.weight(1f).height(40.dp),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(containerColor = GaldavioColors.dangerRed),
        ) { Text("Close Shift", fontWeight = FontWeight.Bold, fontSize = 13.sp) }
    }
}
