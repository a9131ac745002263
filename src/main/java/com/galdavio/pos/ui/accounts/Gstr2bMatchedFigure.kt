/*
 * Shows a summary's matched tax as a green "Matched" Figure, footed by its MATCHED invoice count.
 */
package com.galdavio.pos.ui.accounts

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.galdavio.pos.data.remote.Gstr2bSummaryDto
import com.galdavio.pos.ui.components.Figure
import com.galdavio.pos.ui.theme.GaldavioColors

/**
 * A missing MATCHED key counts as 0, giving "0 invoices"; only exactly 1 takes the singular.
 */
@Composable
internal fun Gstr2bSummaryDto.Gstr2bMatchedFigure(m: Modifier) = Figure(
    label = "Matched",
    value = money(matchedTax),
    foot = { val n = counts["MATCHED"] ?: 0; if (n == 1) "1 invoice" else "$n invoices" }(),
    modifier = m,
    accent = GaldavioColors.successGreen,
)
