/*
 * Lays out the stock screen as a full-size column: a header row with a back arrow and title, a
 * divider, then the stocktake tab below. The view model and the purchases callback pass straight
 * through to InventoryStocktakeTab, and onBack is wired only to the arrow button.
 */
package com.galdavio.pos.ui.backoffice

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors

/** Back-office stock screen: a header with a back button above the stocktake tab. */
@Composable
fun InventoryStocktakeScreen(
    viewModel: BackOfficeViewModel,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    onOpenPurchases: () -> Unit = {},
) {
    // The caller's modifier applies only to this outer column, while the inner pieces start from a
    // fresh Modifier.
    Column(
        modifier.fillMaxSize().background(GaldavioColors.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // fillMaxWidth lets the surface-coloured background span the full width even though the
        // content is short.
        Row(
            Modifier.fillMaxWidth().background(GaldavioColors.surface)
                .padding(horizontal = 4.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The null content description gives the arrow no spoken label of its own.
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = GaldavioColors.textPrimary) }
            // The title is the fixed string "Stock", drawn with the app's i18n Text rather than
            // the material one.
            Text("Stock", color = GaldavioColors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        }
        // The divider marks where the header ends and the tab begins.
        HorizontalDivider(color = GaldavioColors.border)
        // The top padding sets the tab apart from the divider, and fillMaxSize lets it take the
        // space left below the header.
        InventoryStocktakeTab(viewModel, Modifier.fillMaxSize().padding(top = 12.dp), onOpenPurchases)
    }
}
