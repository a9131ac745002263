package com.galdavio.pos.ui.today

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galdavio.pos.data.remote.AccountsSummaryDto
import com.galdavio.pos.data.remote.BankOverviewDto
import com.galdavio.pos.ui.theme.GaldavioColors
import kotlin.jvm.functions.Function3

/**
 * Body of the money panel: cash in hand, bank, and one indented row per bank account.
 **/
internal class MoneySectionBody(
    private val account: AccountsSummaryDto,
    private val banksState: MutableState<List<BankOverviewDto>>,
) : Function3<ColumnScope, Composer, Int, Unit> {
    /**
     * Lays out cash in hand and the Bank line, then one indented row per bank account. With an
     * empty list only the first two rows show.
     */
    override fun invoke(panel: ColumnScope, `$composer`: Composer, `$changed`: Int) {
        // panel is never compared, so the incoming flags are used as they are.
        val `$dirty` = `$changed`
        sourceInformation(
            composer = `$composer`,
            sourceInformation = "C220@12085L38,221@12144L46,222@12211L24,*224@12303L96,226@12505L123:TodayScreen.kt#z3cd5f",
        )
        // The body reruns unless the flags masked with 0b0001_0001 equal exactly 0b0001_0000 and
        // the composer allows skipping.
        if (`$dirty` and 0b0001_0001 != 0b0001_0000 || !`$composer`.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    key = 80959012,
                    dirty1 = `$dirty`,
                    dirty2 = -1,
                    info = "com.galdavio.pos.ui.today.TodayScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (TodayScreen.kt:220)",
                )
            }
            MoneyRow(
                label = "Cash in hand",
                value = account.cashInHand,
                bold = false,
                `$composer`,
                0b0110,
                0b0100,
            )
            HorizontalDivider(
                color = GaldavioColors.border,
                `$composer`,
                0,
                0b0011,
            )
            MoneyRow(
                label = "Bank",
                value = account.bank,
                bold = false,
                `$composer`,
                0b0110,
                0b0100,
            )
            // Per-bank breakdown: each account as an indented, bold row under the Bank line,
            // labelled by ledger name plus the last four digits when known.
            for (acc in banksState.value) {
                // Each account row gets its own divider drawn before it, so the list never ends
                // with a trailing divider. The 16dp start padding indents it under the Bank line.
                HorizontalDivider(
                    modifier = Modifier.padding(16.dp, 0.dp, 0.dp, 0.dp),
                    color = GaldavioColors.borderSubtle,
                    `$composer`,
                    0b0110,
                    0b0010,
                )
                // A null or blank last-four value drops the suffix. For example, "4821" gives
                // "Main · 4821", while "  " gives just "Main".
                val tail = acc.accountLast4?.takeIf String@{ it -> it.isNotBlank() }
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
                    `$composer`,
                    384,
                    0,
                )
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            `$composer`.skipToGroupEnd()
        }
    }
}
