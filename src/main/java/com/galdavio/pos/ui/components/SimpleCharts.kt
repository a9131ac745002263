/*
 * Draws two sales charts from lists of TodayChartPoint: a Canvas column chart of amounts per day,
 * and a column of labelled horizontal bars built from nested boxes. BarChartDays scales every bar
 * against the largest amount and fills the last point with the full colour. It puts a compactMoney
 * value over the last bar and over the first bar that holds the maximum. compactMoney shortens
 * large amounts through trimmed. RankedBars drops points whose amount is not positive and sizes
 * each remaining bar as a fraction of the largest one. Both charts show a short message instead
 * when there is nothing positive to plot.
 */
package com.galdavio.pos.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.data.remote.TodayChartPoint
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.util.formatIndianCurrencyDecimal
import com.galdavio.pos.util.formatIndianNumber
import java.util.Locale

@Composable
fun BarChartDays(
    points: List<TodayChartPoint>,
    modifier: Modifier = Modifier,
    height: Dp = 132.dp,
) {
    // An empty list draws nothing, not even the message, and this return also keeps maxOf from
    // throwing on an empty list.
    if (points.isEmpty()) return
    val max = points.maxOf { it.amount() }
    // When every amount is zero or negative the message is shown, so the drawing code below only
    // ever divides by a positive max.
    if (max <= 0.0) {
        Box(modifier.fillMaxWidth().height(height), contentAlignment = Alignment.Center) {
            Text("No sales yet", color = GaldavioColors.textTertiary, fontSize = 12.sp)
        }
        return
    }
    val measurer = rememberTextMeasurer()
    val labelStyle = TextStyle(color = GaldavioColors.textTertiary, fontSize = 11.sp)
    val valueStyle = TextStyle(color = GaldavioColors.textSecondary, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
    val barColor = GaldavioColors.primaryBlue.copy(alpha = 0.45f)
    val todayColor = GaldavioColors.primaryBlue
    val baselineColor = GaldavioColors.border
    val lastIndex = points.lastIndex
    // Only the first index holding the maximum gets a value label, so later ties go unlabelled.
    val maxIndex = points.indexOfFirst { it.amount() == max }

    Canvas(modifier.fillMaxWidth().height(height)) {
        val bottomPad = 17.dp.toPx()
        val topPad = 15.dp.toPx()
        val baselineY = size.height - bottomPad
        val topY = topPad
        // The plot height is floored at 1px so that a very short canvas still scales bars by a
        // positive height.
        val plotH = (baselineY - topY).coerceAtLeast(1f)
        // Every point gets an equal slot. For example, a width of 300px with 10 points gives a
        // 30px slot and a 17.4px bar, centred with 6.3px on each side.
        val slot = size.width / points.size
        val barW = (slot * 0.58f).coerceAtLeast(1f)
        val radius = (barW / 2f).coerceAtMost(4.dp.toPx())

        drawLine(baselineColor, Offset(0f, baselineY), Offset(size.width, baselineY), strokeWidth = 1.dp.toPx())
        points.forEachIndexed { index, p ->
            val v = p.amount()
            if (v > 0) {
                // The bar height is proportional to v/max and floored at 2dp so that tiny positive
                // amounts stay visible. For example, plotH 100, v 250 and max 1000 give a height
                // of 25px.
                val h = (plotH * (v / max)).toFloat().coerceAtLeast(2.dp.toPx())
                val left = index * slot + (slot - barW) / 2f
                val right = left + barW
                val top = baselineY - h
                // The corner radius is also capped at the bar height, so top + r never falls below
                // the baseline.
                val r = radius.coerceAtMost(h)
                // The path has straight sides and a flat base on the baseline, and two quadratic
                // curves round only the top corners.
                val path = Path().apply {
                    moveTo(left, baselineY)
                    lineTo(left, top + r)
                    quadraticBezierTo(left, top, left + r, top)
                    lineTo(right - r, top)
                    quadraticBezierTo(right, top, right, top + r)
                    lineTo(right, baselineY)
                    close()
                }
                drawPath(path, if (index == lastIndex) todayColor else barColor)
            }
            // These labels are drawn even when v is zero or negative and no bar was drawn for that
            // point.
            if (index == maxIndex || index == lastIndex) {
                val text = compactMoney(v)
                val measured = measurer.measure(AnnotatedString(text), valueStyle)
                // The label is centred on its slot and clamped inside the canvas, and it pins to x
                // = 0 when it is wider than the canvas.
                val tx = (index * slot + slot / 2f - measured.size.width / 2f)
                    .coerceIn(0f, (size.width - measured.size.width).coerceAtLeast(0f))
                // The label sits 2dp above the unfloored bar top. The height is floored at 0, so a
                // non-positive value sits on the baseline, and the result is clamped so the label
                // never starts above y = 0.
                val ty = (baselineY - (plotH * (v / max)).toFloat().coerceAtLeast(0f)
                    - measured.size.height - 2.dp.toPx())
                    .coerceAtLeast(0f)
                drawText(measured, topLeft = Offset(tx, ty))
            }
            // Day labels every third bar, counted back from today
            if ((lastIndex - index) % 3 == 0) {
                // Counting back from lastIndex means the last day is always labelled. For example,
                // with 7 points, labels fall on indexes 6, 3 and 0.
                val measured = measurer.measure(AnnotatedString(p.label), labelStyle)
                val tx = (index * slot + slot / 2f - measured.size.width / 2f)
                    .coerceIn(0f, (size.width - measured.size.width).coerceAtLeast(0f))
                // The day label is drawn 4dp below the baseline, inside the 17dp bottom padding.
                drawText(measured, topLeft = Offset(tx, baselineY + 4.dp.toPx()))
            }
        }
    }
}

@Composable
fun RankedBars(
    points: List<TodayChartPoint>,
    modifier: Modifier = Modifier,
) {
    // Keeping only positive amounts guarantees that max is positive, so every fraction below is
    // well defined.
    val rows = points.filter { it.amount() > 0 }
    if (rows.isEmpty()) {
        Box(modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
            Text("No payments yet", color = GaldavioColors.textTertiary, fontSize = 12.sp)
        }
        return
    }
    val max = rows.maxOf { it.amount() }
    Column(
        modifier = modifier.fillMaxWidth().padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(11.dp),
    ) {
        // Rows keep their input order. Each fraction is amount/max clamped to 0..1, so for example
        // 450 against a max of 900 fills half the track.
        rows.forEach { p ->
            val fraction = (p.amount() / max).toFloat().coerceIn(0f, 1f)
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        p.label,
                        modifier = Modifier.weight(1f),
                        color = GaldavioColors.textSecondary,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        formatIndianCurrencyDecimal(p.amount()),
                        color = GaldavioColors.textPrimary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
                // A full-width grey track is drawn behind an inner box of the same height and
                // corner shape, which covers only the fraction of the width.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(8.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(GaldavioColors.borderSubtle)
                ) {
                    Box(
                        Modifier
                            .fillMaxWidth(fraction)
                            .height(8.dp)
                            .clip(RoundedCornerShape(4.dp))
                            .background(GaldavioColors.primaryBlue.copy(alpha = 0.85f))
                    )
                }
            }
        }
    }
}

/**
 * The amount is formatted from its absolute value with the sign prefixed. The thresholds are
 * 10,000,000 for Cr, 100,000 for L and 1,000 for k, so for example 2,350,000 becomes ₹23.5L.
 */
private fun compactMoney(value: Double): String {
    val abs = kotlin.math.abs(value)
    val sign = if (value < 0) "-" else ""
    return when {
        abs >= 10_000_000.0 -> sign + "₹" + trimmed(abs / 10_000_000.0) + "Cr"
        abs >= 100_000.0 -> sign + "₹" + trimmed(abs / 100_000.0) + "L"
        abs >= 1_000.0 -> sign + "₹" + trimmed(abs / 1_000.0) + "k"
        else -> sign + "₹" + formatIndianNumber(abs)
    }
}

/**
 * Values of 100 or more print as whole numbers. Smaller values keep one decimal, with a trailing
 * zero and dot stripped, so 4.0 gives "4" and 23.5 stays "23.5". Locale.US fixes the decimal
 * separator as a dot, which the trim relies on.
 */
private fun trimmed(value: Double): String =
    if (value >= 100.0) "%.0f".format(Locale.US, value)
    else "%.1f".format(Locale.US, value).trimEnd('0').trimEnd('.')
