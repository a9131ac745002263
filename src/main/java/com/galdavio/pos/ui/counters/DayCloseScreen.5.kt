package com.galdavio.pos.ui.counters

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galdavio.pos.data.remote.DayCloseSheetDto
import com.galdavio.pos.data.remote.DayClosedShiftDto
import com.galdavio.pos.ui.components.MoneyText
import com.galdavio.pos.ui.components.Panel
import com.galdavio.pos.ui.components.SectionHeader
import com.galdavio.pos.ui.components.StatusChip
import com.galdavio.pos.ui.components.StatusTone
import com.galdavio.pos.ui.components.inr
import com.galdavio.pos.ui.i18n.Lang
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.util.formatServerTime

import kotlin.math.abs

/**
 * Draws the list of closed drawers, each with its counter, times, cashier,
 * counted amount and difference, and a button to print it.
 */
@Composable
private fun ClosedDrawers(sheet: DayCloseSheetDto, onPrint: (String) -> Unit) {
    Panel {
        // A null closedToday is treated as an empty list, which leaves only the header.
        SectionHeader("Counters closed")
        (sheet.closedToday ?: emptyList<DayClosedShiftDto>()).forEachIndexed { i, c ->
            if (i > 0) {
                // Dividers go only between drawers, never above the first one.
                HorizontalDivider(color = GaldavioColors.border, modifier = Modifier.padding(vertical = 6.dp))
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The text column takes the remaining width, which keeps the print button at the
                // right edge.
                Column(Modifier.weight(1f)) {
                    Text(
                        c.counter.ifBlank { "Counter" },
                        color = GaldavioColors.textPrimary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Cashier, close time and, for drawers opened on an earlier day, the start date.
                    val closedAt = formatServerTime(c.endTime, "h:mm a").lowercase()
                        .takeIf { it.isNotBlank() }?.let { Lang.tr("closed $it") }
                    // A null earlierDay is treated as false, so the start date appears only when
                    // the flag is explicitly true.
                    val fromDay = if (c.earlierDay == true)
                        formatServerTime(c.startTime, "d MMM").takeIf { it.isNotBlank() }
                            ?.let { Lang.tr("from $it") }
                    else null
                    // Null parts are dropped and a blank cashier is filtered out, so no stray
                    // separators appear, e.g. "cashier · closed 9:15 pm".
                    Text(
                        listOfNotNull(c.cashier, closedAt, fromDay)
                            .filter { it.isNotBlank() }
                            .joinToString(" · "),
                        color = GaldavioColors.textSecondary,
                        fontSize = 12.sp,
                    )
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Text("Counted ${inr(c.counted)}", color = GaldavioColors.textSecondary, fontSize = 12.sp)
                        val diff = money(c.difference)
                        // Differences under 0.005 in size count as rounding noise and show
                        // "Matched". For example, 0.004 shows the chip, while 0.01 or -0.01 shows
                        // the signed amount.
                        if (abs(diff) < 0.005) StatusChip("Matched", StatusTone.Ok)
                        else MoneyText(diff, fontSize = 12.sp, sign = true)
                    }
                }
                // Hands the drawer's shift id to onPrint.
                OutlinedButton(
                    onClick = { onPrint(c.shiftId) },
                    shape = RoundedCornerShape(10.dp),
                ) {
                    // The icon has no content description because the "Summary" label beside it
                    // already names the action.
                    Icon(
                        Icons.Filled.Print,
                        null,
                        tint = GaldavioColors.accent,
                        modifier = Modifier.size(16.dp),
                    )
                    Spacer(Modifier.width(4.dp))
                    Text("Summary", fontSize = 12.sp)
                }
            }
        }
    }
}
