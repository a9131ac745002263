/*
 * Draws one row per entry in the response's documents list inside a caller's Column, with document
 * type, series and serial range on the left and issued and cancelled counts on the right. The
 * content is an extension on ColumnScope, so it can only be called inside a Column block; the
 * class just holds the response and reads it on each composition.
 */
package com.galdavio.pos.ui.backoffice

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galdavio.pos.data.remote.Gstr1Table13Response
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors

internal class DocCountColumnContent(private val data: Gstr1Table13Response) {
    @Composable
    fun ColumnScope.Content() {
        data.documents.forEachIndexed { i, d ->
            if (i > 0) HorizontalDivider(color = GaldavioColors.borderSubtle)
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives this column the leftover width, pushing the counts to the right
                // edge.
                Column(modifier = Modifier.weight(1f)) {
                    Text(d.docType, color = GaldavioColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                    // Empty or whitespace-only series codes show "No series".
                    val series = d.seriesCode.ifBlank { "No series" }
                    Text(
                        "$series · ${d.fromSerial} to ${d.toSerial}",
                        color = GaldavioColors.textSecondary,
                        fontSize = 12.sp,
                    )
                }
                Column(horizontalAlignment = Alignment.End) {
                    Text("${d.netIssued} issued", color = GaldavioColors.textPrimary, fontSize = 15.sp)
                    // Zero or negative counts hide this line.
                    if (d.cancelledCount > 0) {
                        Text(
                            text = "${d.cancelledCount} cancelled",
                            color = GaldavioColors.dangerRed,
                            fontSize = 12.sp,
                        )
                    }
                }
            }
        }
    }
}
