package com.galdavio.pos.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.util.formatIndianDecimal

/**
 * ─────────────────────────────────────────────────────────────────────────────
 *  NUMERIC HIERARCHY
 *
 *  Numbers get a system: the primary figure dominates (size + weight + tabular
 *  numerals), the rest are quiet; in hero figures the paise render in a 0.7em
 *  span in secondary text.
 *
 *    moneyAnnotated(amount, hero) — the core formatter
 *    MoneyText(...)               — single figure with directional tone
 *    FigureList(rows, total)      — a column of labelled figures, dash-ruled before the total
 * ─────────────────────────────────────────────────────────────────────────────
 */

/** A figure formatted as ₹1,24,580.80; in hero mode the `.80` sits in a 0.7em span. */
fun moneyAnnotated(amount: Double, hero: Boolean = false, paiseColor: Color = Color.Unspecified): AnnotatedString {
    val full = formatIndianDecimal(amount)
    val neg = full.startsWith("-")
    val bare = full.removePrefix("-")
    val whole = bare.substringBefore('.')
    // Defaults to an empty string when the formatted value has no decimal point.
    val paise = bare.substringAfter('.', "")
    return buildAnnotatedString {
        // U+2212 minus, placed before the rupee sign so negatives read "−₹1,200.00" instead of
        // "₹-1,200.00".
        if (neg) append("−")
        // The rupee sign stays Normal weight, so a SemiBold hero figure keeps only its digits
        // heavy.
        withStyle(SpanStyle(fontWeight = FontWeight.Normal)) { append("₹") }
        append(whole)
        if (hero) {
            // 0.70em scales with the figure's own size: at the 28sp hero default the paise render
            // at about 19.6sp. An unspecified paiseColor inherits the text colour.
            withStyle(SpanStyle(fontSize = 0.70.em, color = paiseColor)) { append(".$paise") }
        } else {
            append(".$paise")
        }
    }
}

/**
 * Single money figure. Tabular numerals always. Tone reflects the value's state:
 * negative-and-`stateTone` → dangerRed, positive-and-`stateTone` → successGreen,
 * zero-and-`zeroAsDash` → a quiet em-dash (tertiary). Default tone is `color`, else textPrimary.
 */
@Composable
fun MoneyText(
    amount: Double,
    modifier: Modifier = Modifier,
    hero: Boolean = false,
    stateTone: Boolean = false,
    zeroAsDash: Boolean = false,
    fontSize: TextUnit = if (hero) 28.sp else 14.sp,
    fontWeight: FontWeight = if (hero) FontWeight.SemiBold else FontWeight.Normal,
    color: Color? = null,
    // Another name for [hero].
    big: Boolean = false,
) {
    if (big && !hero) return MoneyText(
        amount, modifier, true, stateTone, zeroAsDash,
        fontSize = if (fontSize == 14.sp) 28.sp else fontSize,
        fontWeight = if (fontWeight == FontWeight.Normal) FontWeight.SemiBold else fontWeight,
        color = color,
    )
    // Anything under half a paisa prints as 0.00, so it counts as zero.
    val isZero = kotlin.math.abs(amount) < 0.005
    val tone = when {
        // Checked before the state tones, so a dashed zero stays tertiary even with stateTone set.
        zeroAsDash && isZero -> GaldavioColors.textTertiary
        stateTone && amount < -0.004 -> GaldavioColors.dangerRed
        stateTone && amount > 0.004 -> GaldavioColors.successGreen
        else -> color ?: GaldavioColors.textPrimary
    }
    val text = if (zeroAsDash && isZero) androidx.compose.ui.text.AnnotatedString("—")
    else moneyAnnotated(amount, hero = hero, paiseColor = GaldavioColors.textSecondary)
    // Fully qualified because the unqualified `Text` in this file is the imported i18n one.
    androidx.compose.material3.Text(
        text = text,
        color = tone,
        fontSize = fontSize,
        fontWeight = fontWeight,
        style = LocalTextStyle.current.copy(fontFeatureSettings = "tnum"),
        maxLines = 1,
        modifier = modifier,
    )
}

/**
 * `bold` raises both the label and the figure to 16sp SemiBold.
 */
data class FigureRow(val label: String, val amount: Double, val bold: Boolean = false, val stateTone: Boolean = false)

/**
 * A column of labelled figures ruled with a thin dashed line before an optional
 * Total row. Rows with a ~zero amount are hidden by default; the Total always shows.
 */
@Composable
fun FigureList(
    rows: List<FigureRow>,
    modifier: Modifier = Modifier,
    total: FigureRow? = null,
    hideZero: Boolean = true,
    totalHero: Boolean = false,
) {
    /**
     * Same half-paisa threshold as MoneyText, so the only rows hidden are ones that would print
     * 0.00. The total is never filtered.
     */
    val shown = if (hideZero) rows.filter { kotlin.math.abs(it.amount) >= 0.005 } else rows
    val rule = GaldavioColors.borderStrong
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        shown.forEach { row -> FigureLine(row) }
        if (total != null) {
            Spacer(Modifier.height(2.dp))
            // A 1dp-high box with the line drawn along its top edge, in 4dp dashes with 3dp gaps.
            Box(Modifier.fillMaxWidth().height(1.dp).drawBehind {
                drawLine(
                    rule, Offset(0f, 0f), Offset(size.width, 0f), strokeWidth = 1.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 3.dp.toPx())),
                )
            })
            Spacer(Modifier.height(2.dp))
            if (totalHero) {
                // The closing figure of a summary is shown at hero size.
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(text = total.label, color = GaldavioColors.textPrimary, fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f).padding(end = 12.dp))
                    MoneyText(amount = total.amount, hero = true, stateTone = total.stateTone, fontSize = 26.sp)
                }
            } else {
                // The non-hero total is always state-toned, whatever its own flag says. The hero
                // branch respects total.stateTone.
                FigureLine(row = total.copy(stateTone = true))
            }
        }
    }
}

@Composable
private fun FigureLine(row: FigureRow) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = row.label,
            color = GaldavioColors.textSecondary,
            fontSize = 14.sp,
            fontWeight = if (row.bold) FontWeight.SemiBold else FontWeight.Normal,
            modifier = Modifier.weight(1f).padding(end = 12.dp),
        )
        MoneyText(
            amount = row.amount, stateTone = row.stateTone,
            fontSize = if (row.bold) 16.sp else 14.sp,
            fontWeight = if (row.bold) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}

/** Section micro-label with an optional trailing action. */
@Composable
fun SectionHeader(title: String, modifier: Modifier = Modifier, action: (@Composable () -> Unit)? = null) {
    Row(modifier = modifier.fillMaxWidth().padding(bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(text = title, color = GaldavioColors.textSecondary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.weight(1f))
        if (action != null) action()
    }
}
