package com.galdavio.pos.ui.today

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galdavio.pos.data.remote.AccountsSummaryDto
import com.galdavio.pos.data.remote.BankOverviewDto
import com.galdavio.pos.ui.theme.GaldavioColors

/**
 * Body of the money panel: cash in hand, bank, and one indented row per bank account.
 *
 * Lays out cash in hand and the Bank line, then one indented row per bank account. With an
 * empty list only the first two rows show.
 **/
@Composable
internal fun ColumnScope.MoneySectionBody(
    account: AccountsSummaryDto,
    banksState: MutableState<List<BankOverviewDto>>,
) {
    MoneyRow(label = "Cash in hand", value = account.cashInHand, bold = false)
    HorizontalDivider(color = GaldavioColors.border)
    MoneyRow(label = "Bank", value = account.bank, bold = false)
    // Per-bank breakdown: each account as an indented, bold row under the Bank line,
    // labelled by ledger name plus the last four digits when known.
    for (acc in banksState.value) {
        // Each account row gets its own divider drawn before it, so the list never ends
        // with a trailing divider. The 16dp start padding indents it under the Bank line.
        HorizontalDivider(
            modifier = Modifier.padding(16.dp, 0.dp, 0.dp, 0.dp),
            color = GaldavioColors.borderSubtle,
        )
        // A null or blank last-four value drops the suffix. For example, "4821" gives
        // "Main · 4821", while "  " gives just "Main".
        val tail = acc.accountLast4?.takeIf { it.isNotBlank() }
        MoneyRow(
            label = buildString {
                append(acc.ledger)
                if (tail != null) {
                    append(" · ")
                    append(tail)
                }
            },
            value = acc.bookBalance,
            bold = true,
        )
    }
}
