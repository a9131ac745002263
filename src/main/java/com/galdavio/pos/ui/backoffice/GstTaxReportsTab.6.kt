package com.galdavio.pos.ui.backoffice

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.data.remote.Gstr1Table4Response
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors

/**
 * Cells must cover every index in cols, and each index must be 0–5; weights.getValue throws for
 * any other index.
 */
@Composable
private fun TableRow(cells: List<String>, compact: Boolean, header: Boolean = false) {
    // Compact rows show only columns 0, 1, 3 and 4.
    val cols = if (compact) listOf(0, 1, 3, 4) else cells.indices.toList()
    val weights = mapOf(0 to 1.1f, 1 to 0.6f, 2 to 0.9f, 3 to 1.3f, 4 to 1.1f, 5 to 1.3f)
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = if (header) 10.dp else 12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Columns from index 2 onward are end-aligned and only column 0 is medium weight in body
        // rows; every row is cut to one line with an ellipsis.
        cols.forEach { c ->
            Text(
                cells[c],
                modifier = Modifier.weight(weights.getValue(c)),
                color = if (header) GaldavioColors.textSecondary else GaldavioColors.textPrimary,
                fontSize = if (header) 12.sp else 14.sp,
                fontWeight = if (header || c == 0) FontWeight.Medium else FontWeight.Normal,
                textAlign = if (c >= 2) TextAlign.End else TextAlign.Start,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

/** Table 4 — bills to GST-registered buyers (the per-invoice list). */
private fun LazyListScope.b2bList(data: Gstr1Table4Response?, month: String) {
    // A null response and an empty invoice list both show the empty message, and the return skips
    // the summary and table.
    if (data == null || data.b2bInvoices.isEmpty()) {
        item { Empty("No bills to GST-registered buyers in $month.") }
        return
    }
    // Totals come from the response summary, not from summing the invoice list; tax adds all three
    // heads, e.g. CGST 90 + SGST 90 + IGST 0 = 180.
    val s = data.summary
    item {
        Summary(
            caption =
                "${s.invoiceCount} ${if (s.invoiceCount == 1) "bill" else "bills"} to registered buyers · GSTR-1 table 4",
            left = "Taxable ${inr(s.totalTaxableValue)}",
            right = "Tax ${inr(s.totalCgst + s.totalSgst + s.totalIgst)}",
        )
    }
    item {
        Panel {
            TableRow(listOf("Invoice #", "Date", "Buyer GSTIN", "Place", "Taxable", "Invoice value"), compact = false, header = true)
            data.b2bInvoices.forEach { iv ->
                HorizontalDivider(color = GaldavioColors.divider)
                // A null invoice number falls back to the bill id, take(10) keeps at most ten
                // characters of the date, and a null place still leaves the " · " separator before
                // the supply type.
                TableRow(
                    listOf(
                        iv.invoiceNumber ?: "Bill #${iv.billId}",
                        iv.date.take(10),
                        iv.buyerGstin,
                        "${iv.placeOfSupply ?: ""} · ${iv.supplyType}",
                        inr(iv.taxableValue),
                        inr(iv.total),
                    ),
                    compact = false,
                )
            }
        }
    }
}
