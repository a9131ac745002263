/*
 * Renders an HSN summary table into a caller's Compose column: a header row, then one divider and
 * one row per item in the response. Each row formats rate, quantity with unit, and currency
 * values.
 */
package com.galdavio.pos.ui.backoffice

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import com.galdavio.pos.data.remote.Gstr1Table12Response
import com.galdavio.pos.ui.theme.GaldavioColors

internal class HsnTableContent(
    private val compact: Boolean,
    private val data: Gstr1Table12Response,
) {
    @Composable
    operator fun invoke(it: ColumnScope) = with(it) {
        // The six header labels must stay in the same order as the six cells built for each item
        // below.
        TableRow(listOf("HSN", "Rate", "Qty", "Taxable", "Tax", "Total"), compact, header = true)
        data.items.forEach { item ->
            HorizontalDivider(color = GaldavioColors.borderSubtle)
            // Tax column adds the three tax parts, e.g. CGST 9 + SGST 9 + IGST 0 gives 18.
            val taxTotal = item.totalCgst + item.totalSgst + item.totalIgst
            // A blank HSN shows a dash. Trimming keeps a blank unit from leaving a trailing space
            // after the quantity.
            TableRow(
                listOf(
                    item.hsnCode.ifBlank { "—" },
                    formatRate(item.taxRate) + "%",
                    "${formatQty(item.totalQuantity)} ${item.uom}".trim(),
                    inr(item.totalTaxableValue),
                    inr(taxTotal),
                    inr(item.totalAmount),
                ),
                compact,
            )
        }
    }
}
