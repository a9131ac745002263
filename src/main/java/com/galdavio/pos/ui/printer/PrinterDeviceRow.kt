/*
 * Draws one row for a discovered Bluetooth printer, with a Bluetooth icon beside the device's name
 * and address on the left, and a check mark on the right only when this device is the selected
 * one.
 */
package com.galdavio.pos.ui.printer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galdavio.pos.hardware.printer.DiscoveredPrinter
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors

/**
 * The row has no click handling of its own, so the caller decides which device is selected and
 * passes that in as isDevSelected.
 */
@Composable
fun PrinterDeviceRow(
    dev: DiscoveredPrinter,
    isDevSelected: Boolean
) {
    // SpaceBetween puts the icon-and-text group at the start and the optional check mark at the
    // far end of the full width.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
        modifier = Modifier.fillMaxWidth().padding(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A null content description marks the icon as decorative, so accessibility services
            // skip it.
            Icon(Icons.Default.Bluetooth, null, tint = GaldavioColors.primaryBlue, modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(8.dp))
            Column {
                Text(dev.name, color = GaldavioColors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Text(dev.address, color = GaldavioColors.textSecondary, fontSize = 11.sp)
            }
        }
        // When the flag is false nothing is drawn here, and the left group stays at the start
        // because it is then the only child.
        if (isDevSelected) {
            Icon(Icons.Default.CheckCircle, null, tint = GaldavioColors.primaryBlue, modifier = Modifier.size(18.dp))
        }
    }
}
