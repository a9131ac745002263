/*
 * Shows a centered notice in place of the back-office options: an amber lock badge, a bold title,
 * a note on which roles may open these areas, and a switch-cashier button. It holds no state, and
 * the button only hands control back through the caller's onOpenSwitchCashier callback.
 */
package com.galdavio.pos.ui.more

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors

@Composable
public fun ColumnScope.LockedBackOfficeSection(onOpenSwitchCashier: () -> Unit) {
    // spacedBy puts 10dp between every child, including the Spacer below, so the gap above the
    // button is 10 + 4 + 10 = 24dp.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Clipping to CircleShape before the background call makes the 48dp fill a circle, and the
        // centered 24dp icon leaves 12dp on each side.
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
                .background(GaldavioColors.warningAmberBg),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                Icons.Default.Lock,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = GaldavioColors.warningAmber
            )
        }
        Text(
            "Back office is locked",
            color = GaldavioColors.textPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
        // This long message wraps, and horizontalAlignment centers only the text block, so
        // TextAlign.Center is what centers each wrapped line.
        Text(
            "Inventory stocktake, purchase inward, customer and supplier accounts, and financial tax reports require Manager, Owner, or Accountant authorization.",
            color = GaldavioColors.textSecondary,
            fontSize = 12.sp,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(4.dp))
        Button(
            onClick = onOpenSwitchCashier,
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(containerColor = GaldavioColors.primaryBlue)
        ) {
            // surfaceLight is the label colour drawn over the primaryBlue container set above.
            Text("Switch cashier", color = GaldavioColors.surfaceLight, fontWeight = FontWeight.Bold)
        }
    }
}
