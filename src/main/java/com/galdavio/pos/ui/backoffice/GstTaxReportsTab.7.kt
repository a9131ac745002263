package com.galdavio.pos.ui.backoffice

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.data.remote.Gstr1Table13Response
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors

// Lists the GSTR-1 table 13 bill number ranges, or an empty note when there are none.
private fun LazyListScope.docCount(
    data: Gstr1Table13Response?,
    month: String,
) {
    // A null response and an empty document list both show the same note, and the early return
    // keeps the header and card from appearing.
    if (data == null || data.documents.isEmpty()) {
        item { Empty("No bills made in $month.") }
        return
    }
    item {
        Text(
            "Bill numbers used in $month · GSTR-1 table 13",
            color = GaldavioColors.textSecondary, fontSize = 13.sp,
        )
    }
    item {
        // All documents share one lazy item inside one Panel, so the whole card is composed at
        // once rather than row by row.
        Panel {
            data.documents.forEachIndexed { i, d ->
                Text(d.documentType, color = GaldavioColors.textPrimary, fontSize = 14.sp)
                Row(modifier = Modifier.fillMaxWidth()) {
                    Text("From ", color = GaldavioColors.textSecondary, fontSize = 13.sp)
                    Text(d.from, color = GaldavioColors.textPrimary, fontSize = 13.sp)
                }
                Row(modifier = Modifier.fillMaxWidth()) {
                    Text("To ", color = GaldavioColors.textSecondary, fontSize = 13.sp)
                    Text(d.to, color = GaldavioColors.textPrimary, fontSize = 13.sp)
                }
                Row(modifier = Modifier.fillMaxWidth()) {
                    Text("Total ", color = GaldavioColors.textSecondary, fontSize = 13.sp)
                    Text("${d.totalNumber}", color = GaldavioColors.textPrimary, fontSize = 13.sp)
                }
                Row(modifier = Modifier.fillMaxWidth()) {
                    Text("Cancelled ", color = GaldavioColors.textSecondary, fontSize = 13.sp)
                    Text("${d.cancelled}", color = GaldavioColors.textPrimary, fontSize = 13.sp)
                }
                // Net Issued is shown only when it differs from totalNumber, so a range where the
                // two match shows no repeated figure.
                if (d.netIssued != d.totalNumber) {
                    Row(modifier = Modifier.fillMaxWidth()) {
                        Text("Net Issued ", color = GaldavioColors.textSecondary, fontSize = 13.sp)
                        Text("${d.netIssued}", color = GaldavioColors.textPrimary, fontSize = 13.sp)
                    }
                }
                // Dividers go between entries only. The last entry gets none, and a single
                // document shows no divider.
                if (i != data.documents.size - 1) HorizontalDivider(color = GaldavioColors.border)
            }
        }
    }
}

/** Rounded, bordered surface card that stacks its content in a column. */
@Composable
private fun Panel(content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = GaldavioColors.surface,
        border = BorderStroke(1.dp, GaldavioColors.border),
    ) {
        // The ColumnScope content lambda runs inside this Column, so callers' children stack
        // vertically.
        Column(content = content)
    }
}
