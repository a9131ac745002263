/*
 * Shows the combined not-in-2B and mismatch tax of a GSTR-2B summary as one "At risk" Figure, with
 * a footer counting both kinds of invoice.
 */
package com.galdavio.pos.ui.accounts

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.galdavio.pos.data.remote.Gstr2bSummaryDto
import com.galdavio.pos.ui.components.Figure
import com.galdavio.pos.ui.theme.GaldavioColors

@Composable
internal fun Gstr2bSummaryDto.Gstr2bAtRiskFigure(m: Modifier) {
    // Summing both lets one accent rule apply: red once the total is above zero, tertiary
    // otherwise.
    val tax = notIn2bTax + mismatchTax
    // The foot lambda runs at once, so foot gets a string; a missing count key reads as 0.
    Figure(
        label = "At risk",
        value = money(tax),
        foot = {
            val readyN = counts["NOT_IN_2B"] ?: 0
            val mismN = counts["MISMATCH"] ?: 0
            "$readyN not filed · $mismN differ"
        }(),
        modifier = m,
        accent = if (tax > 0) GaldavioColors.dangerRed else GaldavioColors.textTertiary,
    )
}
