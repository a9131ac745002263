/*
 * Renders a money summary column from a TodayDto plus an optional accounts summary held in a
 * MutableState. It reads books.value during composition, so a change to that state recomposes the
 * pane and adds or drops the cash tile. Each tile is first built as a label, amount and
 * click-callback triple, then laid out two per row. Every click forwards a TodayPlace to onOpen,
 * and navigation is left to the caller.
 */
package com.galdavio.pos.ui.today

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.data.remote.AccountsSummaryDto
import com.galdavio.pos.data.remote.TodayDto
import com.galdavio.pos.ui.components.MoneyText
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors

/**
 * The left pane of the Today screen: the sales figure with its bill count and change line,
 * and a 2-column grid of money tiles. Each tile opens the matching list.
 */
@Composable
internal fun LeftPaneContent(
    dto: TodayDto,
    onOpen: (TodayPlace) -> Unit,
    books: MutableState<AccountsSummaryDto?>,
) {
    Column(
        modifier = Modifier.padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        val sales = dto.sales
        Text("Sales today", color = GaldavioColors.textSecondary, fontSize = 13.sp)
        // The headline uses the hero style at 36sp, while grid amounts below use 17sp semibold.
        MoneyText(amount = sales.today, hero = true, fontSize = 36.sp)
        // Bill count + the change line on one row, in neutral grey.
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                bills(sales.todayBills),
                color = GaldavioColors.textSecondary,
                fontSize = 12.sp,
            )
            // The change line shows only when salesChange has one.
            val change = salesChange(sales)
            // When the change line is null, the dot separator is skipped too, so the row never
            // ends in a dangling dot.
            if (change != null) {
                Text("·", color = GaldavioColors.textSecondary, fontSize = 12.sp)
                Text(change, color = GaldavioColors.textSecondary, fontSize = 12.sp)
            }
        }

        HorizontalDivider(
            modifier = Modifier.padding(vertical = 10.dp),
            color = GaldavioColors.border,
        )

        // "Cash in hand" shows only when the cash book summary is available.
        val summary = books.value
        val grid = buildList {
            if (summary != null) {
                // remember keyed on onOpen keeps the same lambda instance across recompositions
                // and builds a new one only when the caller passes a different onOpen.
                add(Triple("Cash in hand", summary.cashInHand, remember(onOpen) { { onOpen(TodayPlace.SHIFTS) } }))
            }
            // Both the cash tile and this tile open SHIFTS, but this amount comes from the
            // TodayDto rather than the accounts summary.
            add(Triple("In drawers", dto.cashInDrawers, remember(onOpen) { { onOpen(TodayPlace.SHIFTS) } }))
            add(Triple("Customers owe you", dto.customersOwe.total, remember(onOpen) { { onOpen(TodayPlace.CUSTOMERS) } }))
            add(Triple("You owe suppliers", dto.suppliersOwed.total, remember(onOpen) { { onOpen(TodayPlace.SUPPLIERS) } }))
        }
        // The grid holds four tiles with a summary and three without. With four tiles, chunked(2)
        // gives two full rows; with three, it gives a row of two and then a row of one.
        grid.chunked(2).forEachIndexed { rowIndex, rowTiles ->
            if (rowIndex > 0) Spacer(Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Each Triple destructures into the label, the amount and the click callback.
                rowTiles.forEach { (label, amount, go) ->
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 48.dp) // tap target
                            .clip(RoundedCornerShape(8.dp))
                            .clickable(onClick = go),
                        verticalArrangement = Arrangement.Center,
                    ) {
                        Text(
                            label,
                            color = GaldavioColors.textSecondary,
                            fontSize = 12.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        MoneyText(amount, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
                // A lone tile in the last row gets an empty weighted partner, so it keeps half the
                // width instead of stretching across the row.
                if (rowTiles.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}
