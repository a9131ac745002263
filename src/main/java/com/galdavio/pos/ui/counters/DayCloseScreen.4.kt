package com.galdavio.pos.ui.counters

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galdavio.pos.data.remote.DayCloseSheetDto
import com.galdavio.pos.ui.components.inr

// Draws the UPI and card matching step; amounts below half a paisa count as settled.
@Composable
private fun MatchStep(waiting: Map<String, String>) {
    com.galdavio.pos.ui.components.Panel {
        com.galdavio.pos.ui.components.SectionHeader("3. Match UPI and card")
        val upi = money(waiting["upi"])
        val card = money(waiting["card"])
        Column(
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The limit is checked separately for each channel, so 0.004 UPI with 0.004 card still
            // counts as matched, while 0.005 on either one shows a warning.
            if (upi >= 0.005)
                com.galdavio.pos.ui.components.StatusChip("UPI waiting to reach the bank (all days) ${inr(upi)}",
                    com.galdavio.pos.ui.components.StatusTone.Warn)
            if (card >= 0.005)
                com.galdavio.pos.ui.components.StatusChip("Card waiting to reach the bank (all days) ${inr(card)}",
                    com.galdavio.pos.ui.components.StatusTone.Warn)
            // Shown only when neither warning is shown, so the step never shows both a warning and
            // a match.
            if (upi < 0.005 && card < 0.005)
                com.galdavio.pos.ui.components.StatusChip("UPI and card matched",
                    com.galdavio.pos.ui.components.StatusTone.Ok)
        }
    }
}

@Composable
private fun DayEndSheet(sheet: DayCloseSheetDto, deposit: Double) {
    // sales may be null, so every sales figure passes a nullable value through money.
    val s = sheet.sales
    com.galdavio.pos.ui.components.Panel {
        com.galdavio.pos.ui.components.SectionHeader("Day-end sheet")
        com.galdavio.pos.ui.components.FigureList(
            listOf(
                com.galdavio.pos.ui.components.FigureRow("Cash sales", money(s?.cash)),
                com.galdavio.pos.ui.components.FigureRow("UPI", money(s?.upi)),
                com.galdavio.pos.ui.components.FigureRow("Card", money(s?.card)),
                com.galdavio.pos.ui.components.FigureRow("Sold on credit", money(s?.credit)),
            ),
            total = com.galdavio.pos.ui.components.FigureRow("Sales", money(s?.total)), strong = true,
        )
        Spacer(Modifier.height(8.dp))
        // This list has no total row, so the cash adjustments are not summed on screen.
        com.galdavio.pos.ui.components.FigureList(
            listOf(
                com.galdavio.pos.ui.components.FigureRow("Credit collected", money(sheet.cashCollected)),
                com.galdavio.pos.ui.components.FigureRow("Paid out", money(sheet.paidOut)),
                com.galdavio.pos.ui.components.FigureRow("Cash refunds", money(sheet.refunds)),
                com.galdavio.pos.ui.components.FigureRow("Cash short or extra", money(sheet.shortExcess), emphasis = true),
            ),
            strong = true,
        )
        Spacer(Modifier.height(4.dp))
        // An empty list with only a total row shows the deposit alone, bold but not strong.
        com.galdavio.pos.ui.components.FigureList(emptyList(),
            total = com.galdavio.pos.ui.components.FigureRow("To deposit", deposit),
            strong = false,
            bold = true)
    }
}
