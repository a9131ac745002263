package com.galdavio.pos.ui.backoffice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Divider
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.data.remote.GstProblem
import com.galdavio.pos.data.remote.Gstr1Table12Response
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.util.formatIndianNumber

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@Composable
private fun ProblemsBanner(problems: List<GstProblem>) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = GaldavioColors.warningAmberBg,
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text("Fix before filing", color = GaldavioColors.warningAmber, fontWeight = FontWeight.SemiBold)
            problems.forEach { p ->
                Text("• ${p.message}", fontSize = 13.sp, color = GaldavioColors.textPrimary)
            }
        }
    }
}

fun quarterLabel(quartersBack: Int): String {
    val cal = Calendar.getInstance()
    // Day is pinned to 1 first so month changes cannot overflow; on 31 May, setting April would
    // otherwise roll over into May.
    cal.set(Calendar.DAY_OF_MONTH, 1)
    // Start of the current quarter (Apr=3, Jul=6, Oct=9, Jan=0).
    cal.set(Calendar.MONTH, (cal.get(Calendar.MONTH) / 3) * 3)
    // quartersBack 0 is the current quarter and 1 the one before. In August, 1 gives the quarter
    // starting in April.
    cal.add(Calendar.MONTH, -3 * quartersBack)
    val startLabel = SimpleDateFormat("MMM", Locale("en", "IN")).format(cal.time)
    // Moves to the quarter's last month, so the year in the label is that month's year, e.g.
    // "Apr–Jun" plus the June year.
    cal.add(Calendar.MONTH, 2)
    val endLabel = SimpleDateFormat("MMM yyyy", Locale("en", "IN")).format(cal.time)
    return "$startLabel–$endLabel"
}

private fun LazyListScope.hsnTable(data: Gstr1Table12Response?, month: String, compact: Boolean) {
    // A null response and an empty item list both show the same single empty-state row.
    if (data == null || data.items.isEmpty()) {
        item { Empty("No taxable sales in $month.") }
    } else {
        val s = data.summary
        item {
            Summary(
                "${data.items.size} HSN ${if (data.items.size == 1) "line" else "lines"} · GSTR-1 table 12",
                "Taxable ${inr(s.totalTaxableValue)}",
                "Tax ${inr(s.totalCgst + s.totalSgst + s.totalIgst)}",
            )
        }
        item {
            Panel {
                if (compact) {
                    // Dividers go only between rows, never after the last one.
                    data.items.forEachIndexed { i, line ->
                        MobileRow(
                            head = "HSN ${line.hsnCode} · ${formatRate(line.rate)}% · ${line.uqc} ${formatQty(line.quantity)}",
                            headEmphasis = true,
                            note = String.format(
                                Locale("en", "IN"),
                                "Taxable %s · CGST %s · SGST %s · IGST %s",
                                inr(line.totalTaxableValue), inr(line.cgst), inr(line.sgst), inr(line.igst),
                            ),
                            value = inr(line.totalValue),
                            showDivider = i < data.items.size - 1,
                        )
                    }
                } else {
                    Header(listOf("HSN", "UQC", "Qty", "Taxable value", "CGST", "SGST", "IGST", "Invoice value"), "Rate")
                    data.items.forEachIndexed { i, line ->
                        Row {
                            Cell(line.hsnCode, flex = 0.9f, emphasis = true, mono = true)
                            Cell(line.uqc)
                            Cell(formatQty(line.quantity))
                            Cell(inr(line.totalTaxableValue), flex = 1.2f)
                            Cell(inr(line.cgst))
                            Cell(inr(line.sgst))
                            Cell(inr(line.igst))
                            Cell(inr(line.totalValue), flex = 1.2f, emphasis = true)
                            Cell("${formatRate(line.rate)}%", flex = 0.6f)
                        }
                        if (i < data.items.size - 1) Divider(color = GaldavioColors.borderSubtle)
                    }
                }
            }
        }
    }
}

/**
 * Whole rates drop the ".0", so 18.0 shows as "18" and 2.5 stays "2.5".
 */
private fun formatRate(r: Double): String = if (r % 1.0 == 0.0) r.toInt().toString() else r.toString()

/**
 * Whole quantities get Indian digit grouping. Fractions get three decimals with trailing zeros
 * removed, e.g. 2.5 becomes "2.500" and then "2.5". Locale.US keeps a dot as the decimal point.
 */
private fun formatQty(q: Double): String =
    if (q % 1.0 == 0.0) q.formatIndianNumber() else String.format(java.util.Locale.US, "%.3f", q).trimEnd('0')
