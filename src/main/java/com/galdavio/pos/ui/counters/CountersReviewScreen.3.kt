package com.galdavio.pos.ui.counters

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.data.remote.CounterReviewRowDto
import com.galdavio.pos.data.remote.ReviewShiftDto
import com.galdavio.pos.ui.components.Panel
import com.galdavio.pos.ui.components.StatusChip
import com.galdavio.pos.ui.components.StatusTone
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors

@Composable
private fun CounterCard(
    row: CounterReviewRowDto,
    expanded: Boolean,
    onToggle: () -> Unit,
    onCashDrop: (ReviewShiftDto) -> Unit,
    onCloseShift: (ReviewShiftDto) -> Unit,
    onPrint: (String) -> Unit,
    onCharge: (ReviewShiftDto) -> Unit,
) {
    // Prefer the full open-shift list; fall back to the counter's single
    // `openShift` field when the list is missing or empty.
    val openShifts = row.openShifts.orEmpty().ifEmpty { listOfNotNull(row.openShift) }
    val open = openShifts.firstOrNull()

    Panel {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                // The title falls back through label, code and name, ending at "Counter".
                Text(
                    text = row.label.ifBlank { row.counterCode.ifBlank { row.name.ifBlank { "Counter" } } },
                    color = GaldavioColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                )
                // Blank parts are dropped and duplicates removed, so a branch equal to the counter
                // code appears once and an empty subtitle is skipped.
                val under = listOf(
                    row.counterCode,
                    row.branchName.ifBlank { row.branch },
                ).filter { it.isNotBlank() }.distinct().joinToString(" · ")
                if (under.isNotBlank()) {
                    Text(text = under, color = GaldavioColors.textSecondary, fontSize = 12.sp)
                }
            }
            // A shift counts as left open when flagged so or when it started a day or more ago; a
            // start time whose age can't be worked out counts as zero days, so it alone never
            // flags the counter.
            val leftOpen = openShifts.any { it.leftOpen == true || (shiftAgeDays(it.startTime) ?: 0) >= 1 }
            when {
                open == null -> StatusChip("Closed", StatusTone.Neutral)
                // Left open outranks Open, so one stale shift among several marks the whole
                // counter.
                leftOpen -> StatusChip("Left open", StatusTone.Warn)
                else -> StatusChip("Open", StatusTone.Ok)
            }
        }

        if (openShifts.isNotEmpty()) {
            openShifts.forEachIndexed { index, shift ->
                if (index > 0) HorizontalDivider(color = GaldavioColors.border)
                OpenShiftBody(shift)
                // Each shift's actions are bound to that shift, not to the first one.
                ShiftActionRow(
                    onCashDrop = { onCashDrop(shift) },
                    onCloseShift = { onCloseShift(shift) },
                )
            }
        } else {
            NoOpenShift(row)
        }

        // ── Last closes ──────────────────────────
        if (row.recentShifts.isNotEmpty()) {
            HorizontalDivider(color = GaldavioColors.border)
            Row(
                modifier = Modifier.fillMaxWidth().clickable(onClick = onToggle).padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(text = "Last closes (${row.recentShifts.size})", modifier = Modifier.weight(1f),
                    color = GaldavioColors.textSecondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                Text(text = if (expanded) "Hide" else "Show", color = GaldavioColors.primaryBlue,
                    fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
            if (expanded) {
                // The header counts every recent close, but at most five are listed, so "Last
                // closes (8)" shows only five rows.
                row.recentShifts.take(5).forEach { s ->
                    LastCloseRow(s, onPrint = { onPrint(s.id) }, onCharge = { onCharge(s) })
                }
            }
        }
    }
}
