/*
 * Shows the GST payable for one month as a headline figure, with a note on any purchase credit
 * carried forward and three action buttons. The panel keeps no state of its own. Each button only
 * calls the lambda the caller passed in, so exporting and recording happen outside this code.
 */
package com.galdavio.pos.ui.backoffice

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galdavio.pos.data.remote.Gstr3bLiability
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors

@Composable
fun ColumnScope.Gstr3bPanel(
    month: String,
    net: Gstr3bLiability,
    carry: Double,
    onExport: () -> Unit,
    onExportExcel: () -> Unit,
    onRecord: () -> Unit,
) {
    // The inner Column adds its own 16dp padding, so the panel sits as one padded block inside the
    // caller's column.
    Column(Modifier.padding(16.dp)) {
        Text("GST to pay for $month", color = GaldavioColors.textSecondary, fontSize = 13.sp)
        Text(inr(net.totalNetPayable), color = GaldavioColors.textPrimary, fontSize = 28.sp, fontWeight = FontWeight.SemiBold)
        // The longer sentence appears only when carry is above 0.005. A carry of 0.004, zero or a
        // negative value shows the short sentence, and 0.01 shows the long one.
        Text(
            if (carry > 0.005) "After using tax paid on purchases. ${inr(carry)} of credit carries to next month."
            else "After using tax paid on purchases.",
            color = GaldavioColors.textSecondary, fontSize = 13.sp,
        )
        Spacer(Modifier.height(12.dp))
        // The PDF export is the only filled button, in the primary blue; the Excel and record
        // actions below it are outlined.
        Button(
            onClick = onExport, shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(containerColor = GaldavioColors.primaryBlue),
        ) { Text("Export GSTR-3B as PDF") }
        Spacer(Modifier.height(8.dp))
        OutlinedButton(onClick = onExportExcel, shape = RoundedCornerShape(10.dp)) {
            Text("Export GSTR-3B as Excel")
        }
        Spacer(Modifier.height(8.dp))
        // Pressing this only invokes onRecord. The panel stays enabled and unchanged afterwards,
        // so stopping a second recording is left to the caller.
        OutlinedButton(onClick = onRecord, shape = RoundedCornerShape(10.dp)) {
            Text("Record as paid")
        }
    }
}
