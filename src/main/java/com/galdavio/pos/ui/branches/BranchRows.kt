/*
 * Composables for the branches screens: an all-branch summary, one card per branch with its day
 * and month figures, transfer cards, branch list rows and several empty-state notices. Values
 * arrive already loaded and are only formatted here, with `num` and `inr`, into `Figure` lines and
 * status pills. Actions leave through the caller's callbacks (`onEdit`, `onReceive`) or, for a
 * phone number, a dial intent. The summary reads an untyped totals map through `amount`, while the
 * per-branch rows read typed fields.
 */
package com.galdavio.pos.ui.branches

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.data.remote.BranchFull
import com.galdavio.pos.data.remote.BranchOverview
import com.galdavio.pos.data.remote.BranchOverviewRow
import com.galdavio.pos.data.remote.TransferDto
import com.galdavio.pos.data.remote.num
import com.galdavio.pos.data.store.DeviceBranch
import com.galdavio.pos.ui.components.EmptyHint
import com.galdavio.pos.ui.components.Figure
import com.galdavio.pos.ui.components.Panel
import com.galdavio.pos.ui.components.StatusPill
import com.galdavio.pos.ui.components.inr
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors

/** A total of the overview: money comes as text, counts as numbers; anything else reads as 0. */
private fun amount(v: Any?): Double = when (v) {
    is Number -> v.toDouble()
    is String -> num(v)
    else -> 0.0
}

@Composable
internal fun OverviewEmptyNotice() =
    EmptyHint("Nothing to show yet", "Sales, stock and cash of each branch show here once the server answers.")

/** The shops added together, from the overview's totals. */
@Composable
internal fun OverviewBranchSummary(o: BranchOverview) = Panel {
    // The count is the size of the branches list. The date is shown exactly as it comes in the
    // overview.
    Text("All ${o.branches.size} branches · ${o.date}", color = GaldavioColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    // A key missing from the totals map gives null, which `amount` turns into 0.0, so the line
    // still shows with a zero amount.
    Figure("Sales today", inr(amount(o.total["today_sales"])), bold = true)
    // `toInt` drops the fraction so the count has no decimal part: a total of 12.0 prints as "12",
    // and the text "12" goes through `num` to 12.0 and then to "12".
    Figure("Bills today", amount(o.total["today_bills"]).toInt().toString())
    Figure("Sales this month", inr(amount(o.total["month_sales"])))
    Figure("Stock at cost", inr(amount(o.total["stock_value"])))
    Figure("Cash in drawers", inr(amount(o.total["cash_in_drawers"])))
}

/**
 * Unlike the summary, each money field here is passed through `num` before `inr`.
 */
@Composable
internal fun OverviewBranchRow(b: BranchOverviewRow) = Panel {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The weight makes the name take the spare width, so the pills after it line up at the end
        // of the row.
        Text("${b.name} · ${b.code}", Modifier.weight(1f), color = GaldavioColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        if (b.isWarehouse) StatusPill("Godown", GaldavioColors.textSecondary)
        // The open-shift pill shows only when at least one shift is open, for example "2 open".
        if (b.openShifts > 0) StatusPill("${b.openShifts} open", GaldavioColors.successGreen)
    }
    // The bill count is shown as the footnote under today's sales.
    Figure("Sales today", inr(num(b.todaySales)), foot = "${b.todayBills} bills")
    Figure("Sales this month", inr(num(b.monthSales)))
    Figure("Stock at cost", inr(num(b.stockValue)))
    Figure("Cash in drawers", inr(num(b.cashInDrawers)))
    // The reorder count is shown in amber and only when it is above zero.
    if (b.itemsToReorder > 0) Figure("Items to reorder", "${b.itemsToReorder}", color = GaldavioColors.warningAmber)
    // The line appears when either count is non-zero. For example, 2 incoming and 0 outgoing gives
    // "Transfers: 2 coming in, 0 going out".
    if (b.incoming > 0 || b.outgoing > 0) {
        Text("Transfers: ${b.incoming} coming in, ${b.outgoing} going out", color = GaldavioColors.textSecondary, fontSize = 12.sp)
    }
}

@Composable
internal fun TransfersNeedBranchesNotice() =
    EmptyHint("Add a second branch", "Stock moves between branches. Add another shop or a godown under Branches first.")

@Composable
internal fun NoTransfersNotice() =
    EmptyHint("No transfers", "Stock sent to another branch shows here until it is received.")

/** One transfer as a card; its buttons come from [TransfersTabItemPanel]. */
@Composable
internal fun TransferRow(t: TransferDto, vm: BranchesViewModel, context: Context, onReceive: (TransferDto) -> Unit) =
    Panel { with(TransfersTabItemPanel(t, vm, context, onReceive)) { Content() } }

@Composable
internal fun RemoveLineIcon() = Icon(Icons.Default.Close, contentDescription = "Remove", tint = GaldavioColors.textSecondary)

@Composable
internal fun AddLineLabel() = Row(verticalAlignment = Alignment.CenterVertically) {
    // The icon has no description because the "Add item" text beside it already names the action.
    Icon(Icons.Default.Add, contentDescription = null)
    Text("Add item")
}

@Composable
internal fun AddBranchHint() = Text(
    "Each shop or godown is a branch. Items, prices and parties are shared; stock, counters and cash are kept per branch.",
    color = GaldavioColors.textSecondary, fontSize = 13.sp,
)

/** A branch with its place and phone; tapping Edit hands it to [onEdit], the phone opens the dialer. */
@Composable
internal fun BranchRow(b: BranchFull, onEdit: (BranchFull) -> Unit, context: Context) = Panel {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // A branch that is not active has its name drawn in the tertiary colour, and also gets a
        // "Closed" pill.
        Text("${b.name} · ${b.code}", Modifier.weight(1f), color = if (b.isActive) GaldavioColors.textPrimary else GaldavioColors.textTertiary,
            fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        // The "This device" pill marks the branch whose id matches `DeviceBranch.id`.
        if (b.id == DeviceBranch.id) StatusPill("This device", GaldavioColors.primaryBlue)
        if (b.isWarehouse) StatusPill("Godown", GaldavioColors.textSecondary)
        if (!b.isActive) StatusPill("Closed", GaldavioColors.dangerRed)
    }
    // Blank parts are dropped before joining. For example, an empty address with city "Town" and
    // pincode "100001" gives "Town, 100001". If all three are blank the result is "", and the next
    // line shows nothing.
    val place = listOf(b.address, b.city, b.pincode).filter { it.isNotBlank() }.joinToString(", ")
    if (place.isNotBlank()) Text(place, color = GaldavioColors.textSecondary, fontSize = 12.sp)
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        TextButton(onClick = { onEdit(b) }) { Text("Edit") }
        // The phone button appears only when there is a number. `ACTION_DIAL` opens the dialer
        // with the number filled in and does not place the call. `FLAG_ACTIVITY_NEW_TASK` lets the
        // activity start from a context that is not an Activity.
        if (b.phone.isNotBlank()) TextButton(onClick = {
            context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${b.phone}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }) { Text(b.phone) }
    }
}
