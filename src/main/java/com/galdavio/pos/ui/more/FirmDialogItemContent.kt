/*
 * Renders one firm as a row: its display name above a line that joins the GSTIN and role, with a
 * check icon when the firm is active.
 */
package com.galdavio.pos.ui.more

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galdavio.pos.data.remote.FirmDto
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors

class FirmDialogItemContent(val dto: FirmDto) {
    @Composable
    fun Content() {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f gives the text column all the free width in the row, which pushes the icon
            // to the right edge.
            Column(Modifier.weight(1f)) {
                Text(dto.displayName, color = GaldavioColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                Text(
                    "${dto.gstin.ifBlank { "No GSTIN" }} · ${dto.role.lowercase().replaceFirstChar { it.uppercase() }}",
                    color = GaldavioColors.textSecondary,
                    fontSize = 12.sp,
                )
            }
            // The second argument is the icon's content description, which is read out by
            // accessibility services.
            if (dto.isActive) Icon(Icons.Default.CheckCircle, "Current firm", tint = GaldavioColors.primaryBlue)
        }
    }
}
