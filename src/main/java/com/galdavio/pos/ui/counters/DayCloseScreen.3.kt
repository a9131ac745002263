package com.galdavio.pos.ui.counters

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs

import com.galdavio.pos.data.remote.DayCloseSheetDto
import com.galdavio.pos.data.remote.DayDrawerDto
import com.galdavio.pos.ui.components.FigureRow
import com.galdavio.pos.ui.components.FigureList
import com.galdavio.pos.ui.components.MoneyText
import com.galdavio.pos.ui.components.Panel
import com.galdavio.pos.ui.components.SectionHeader
import com.galdavio.pos.ui.components.StatusChip
import com.galdavio.pos.ui.components.StatusTone
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.util.formatServerTime

// Lays out the per-drawer counting rows and the cash total.
@Composable
private fun CountStep(sheet: DayCloseSheetDto, counts: MutableMap<String, String>, countedTotal: Double) {
    Panel {
        SectionHeader("1. Count each drawer")
        // A null drawer list is handled the same as an empty one.
        val drawers = sheet.drawers ?: emptyList()
        if (drawers.isEmpty()) {
            Text("No drawer is open. Nothing to count.", color = GaldavioColors.textSecondary, fontSize = 13.sp)
        }
        drawers.forEachIndexed { i, d ->
            if (i > 0) HorizontalDivider(Modifier.padding(vertical = 6.dp), color = GaldavioColors.border)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(d.counter.ifBlank { "Counter" }, color = GaldavioColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    // A blank formatted time drops the "Since" part entirely.
                    val since = formatServerTime(d.startTime, "d MMM, h:mm a").let { if (it.isBlank()) "" else "Since $it" }
                    val cashier = d.cashier.ifBlank { "Cashier" }
                    Text(listOf(cashier, since).filter { it.isNotBlank() }.joinToString(" · "), color = GaldavioColors.textSecondary, fontSize = 12.sp)
                }
                // Only an explicit true shows the chip; null counts as not left open.
                if (d.leftOpen == true) StatusChip("Left open", StatusTone.Warn)
            }
            Row(Modifier.fillMaxWidth().padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Expected", color = GaldavioColors.textSecondary, fontSize = 11.sp)
                    MoneyText(money(d.expected), fontSize = 15.sp)
                }
                // Entries are keyed by shiftId in the caller's map. The filter drops everything
                // but digits and dots, so a minus sign or comma can never be typed.
                OutlinedTextField(
                    value = counts[d.shiftId] ?: "", onValueChange = { counts[d.shiftId] = it.filter { c -> c.isDigit() || c == '.' } },
                    label = { Text("Counted") },
                    singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    modifier = Modifier.weight(1.2f), shape = RoundedCornerShape(10.dp),
                )
            }
            // Text that doesn't parse, such as an empty field, a lone "." or "1.2.3", gives null,
            // so no difference row is shown for that drawer.
            val counted = counts[d.shiftId]?.toDoubleOrNull()
            if (counted != null) {
                // Positive means more cash than expected: counted 95 against expected 100 shows
                // -5.00.
                val diff = counted - money(d.expected)
                Row(Modifier.fillMaxWidth().padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Difference", color = GaldavioColors.textSecondary, fontSize = 13.sp, modifier = Modifier.weight(1f))
                    // Counts within half a cent of expected read as matched, so floating-point
                    // residue from the subtraction never shows as a tiny difference.
                    if (abs(diff) < 0.005) StatusChip("Matched", StatusTone.Ok)
                    else MoneyText(diff, showSign = true)
                }
            }
        }
        // The cash total is passed in, not summed here, and is hidden when there are no drawers.
        if (drawers.isNotEmpty()) {
            FigureList(rows = emptyList(), total = FigureRow("Cash from the drawers", countedTotal), dividers = false)
        }
    }
}
