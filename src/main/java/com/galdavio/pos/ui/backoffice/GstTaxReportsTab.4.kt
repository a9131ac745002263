package com.galdavio.pos.ui.backoffice

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.data.remote.Cmp08
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors

// Labelled amount row for the tax report: label on the left, rupee amount on the right.
@Composable
private fun Line(label: String, value: Double, bold: Boolean = false, color: Color = GaldavioColors.textPrimary) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        // The label takes all width left after the amount, pushing the amount to the right edge;
        // long labels wrap while the amount stays aligned with the first line.
        Text(label, color = GaldavioColors.textSecondary, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Text(inr(value), color = color, fontSize = 14.sp,
            fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal)
    }
}

// Lazy list section showing one quarter's CMP-08 statement, or an empty note when there is no data.
private fun LazyListScope.cmp08(data: Cmp08?, quarter: String) {
    // A null statement adds only the empty note and returns, so no panels, note or button are
    // emitted for that quarter.
    if (data == null) { item { Empty("Nothing to show for $quarter.") }; return }
    item { Panel { Text("Statements of supplies (CMP-08) — $quarter", color = GaldavioColors.accent,
        fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        // An empty rows list leaves just the heading in this panel.
        data.rows.forEach { r -> Line("${r.place} — ${r.section}", r.total, color = GaldavioColors.danger) } } }
    // Totals are shown as supplied in data, not summed from the rows above.
    item { Panel { Line("Total tax", data.totalTax, bold = true, color = GaldavioColors.accent)
        Line("Total value", data.totalTaxable, color = GaldavioColors.textPrimary) } }
    item { Text(data.note, color = GaldavioColors.textTertiary, fontSize = 12.sp) }
    item { Button(onClick = { },
        colors = ButtonDefaults.buttonColors(containerColor = GaldavioColors.bgCard, contentColor = GaldavioColors.textSecondary),
        shape = RoundedCornerShape(8.dp),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp)) { Text("Export CMP-08") } }
}
