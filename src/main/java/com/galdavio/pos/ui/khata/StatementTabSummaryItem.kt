/*
 * Renders the statement's closing summary as a lazy-list item. It picks a closing balance, labels
 * it by which side owes, and shows it under the optional debit and credit totals.
 */
package com.galdavio.pos.ui.khata

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.galdavio.pos.data.remote.PartyStatementEntryDto
import com.galdavio.pos.ui.accounts.AccountDates
import com.galdavio.pos.ui.components.FigureList
import com.galdavio.pos.ui.components.FigureRow

import kotlin.math.abs

/** Closing summary figures, followed by bottom spacing. */
@Composable
internal fun LazyItemScope.StatementTabSummaryItem(
    closing: Double?, entries: List<PartyStatementEntryDto>, page: PartyPage, state: KhataUiState,
) {
    // Fallback order is explicit closing, then the last entry's balanceAfter, then the opening
    // balance; for example, a null closing with no entries gives page.opening.
    val c = closing ?: entries.lastOrNull()?.balanceAfter ?: page.opening
    val closeFig = balanceWords(c)
    // Maps the side word from balanceWords to a label ending in the formatted period end date; any
    // other word gives "Settled on".
    val closeLbl = when (closeFig.first) {
        "owes you" -> "Owes you on"
        "you owe" -> "You owe on"
        else -> "Settled on"
    } + " " + AccountDates.pretty(state.stTo)
    // Totals appear only when both are present; the !! asserts what the null check just
    // established.
    val rows = if (page.totalDebit != null && page.totalCredit != null) listOf(
        FigureRow("Total debit", page.totalDebit!!),
        FigureRow("Total credit", page.totalCredit!!),
    ) else emptyList()
    // The total passes abs(c), so direction is carried only by closeLbl.
    FigureList(
        rows,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
        total = FigureRow(closeLbl, abs(c)),
    )
    Spacer(Modifier.height(72.dp))
}
