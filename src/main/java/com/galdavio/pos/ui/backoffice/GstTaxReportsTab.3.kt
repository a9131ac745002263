package com.galdavio.pos.ui.backoffice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors

// A titled block of tax rows; the total is highlighted in blue when [strong] is set.
@Composable
private fun TaxBlock(
    title: String,
    table: String?,
    taxable: Double?,
    cgst: Double,
    sgst: Double,
    igst: Double,
    total: Double,
    strong: Boolean = false,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Bottom alignment lines the 12sp table label up with the bottom of the 15sp title.
        Row(verticalAlignment = Alignment.Bottom) {
            // Weight 1 lets the title fill the spare width, pushing the table label to the right
            // edge.
            Text(
                title,
                color = GaldavioColors.textPrimary,
                fontWeight = FontWeight.SemiBold,
                fontSize = 15.sp,
                modifier = Modifier.weight(1f),
            )
            if (table != null) Text(table, color = GaldavioColors.textTertiary, fontSize = 12.sp)
        }
        // When taxable is null the row is omitted, so the block lists only tax amounts.
        if (taxable != null) Line("Taxable value", taxable)
        // All three tax rows always show, even when an amount is zero.
        Line("CGST", cgst)
        Line("SGST", sgst)
        Line("IGST", igst)
        Line(
            "Total", total, bold = true,
            color = if (strong) GaldavioColors.primaryBlue else GaldavioColors.textPrimary,
        )
    }
}
