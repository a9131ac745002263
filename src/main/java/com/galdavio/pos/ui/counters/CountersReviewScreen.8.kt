package com.galdavio.pos.ui.counters

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.galdavio.pos.data.remote.CounterReviewRowDto
import com.galdavio.pos.ui.components.FigureList
import com.galdavio.pos.ui.components.FigureRow
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors

// Unknown types fall back to a sentence-cased form of the type name.
private fun movementLabel(type: String): String = when (type) {
    "CUSTOMER_PAYMENT" -> "Customer payment"
    "CASH_REFUND" -> "Refund"
    "CASH_DROP" -> "Cash drop"
    "PETTY_EXPENSE" -> "Petty expense"
    "OPENING_FLOAT" -> "Opening float"
    "MANUAL_ADJUSTMENT" -> "Adjustment"
    else -> type.replace('_', ' ').lowercase().replaceFirstChar { it.uppercase() }
        .ifBlank { "Movement" }
}

// Shows the most recent shift's counted amount and difference, if any.
@Composable
private fun NoOpenShift(row: CounterReviewRowDto) {
    Text("No shift open", color = GaldavioColors.textSecondary, fontSize = 13.sp)
    // With no recent shifts, only the status text is shown and no figure list.
    val last = row.recentShifts.firstOrNull() ?: return
    val diff = last.differenceValue()
    // The counted row is dropped when countedValue() is null, but the difference row is always
    // shown, and a difference of exactly zero is labelled "Cash extra".
    FigureList(
        listOfNotNull(
            last.countedValue()?.let { FigureRow("Last counted", it) },
            FigureRow(if (diff < 0) "Cash short" else "Cash extra", diff, emphasized = true),
        ),
    )
}
