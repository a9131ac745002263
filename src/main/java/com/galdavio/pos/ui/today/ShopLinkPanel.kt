/*
 * Shows one tappable row in a column that offers the shop an online ordering page, using the
 * primary blue accent and a storefront icon.
 */
package com.galdavio.pos.ui.today

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.runtime.Composable
import com.galdavio.pos.ui.theme.GaldavioColors

@Composable
internal fun ColumnScope.ShopLinkPanel(onOpenShop: () -> Unit) {
    // The click is passed through unchanged, so the caller decides what opening the shop does.
    LinkRow(
        icon = Icons.Filled.Storefront,
        accent = GaldavioColors.primaryBlue,
        title = "Take orders online",
        detail = "Your own page with your items; customers order on their phone and pay when they get it.",
        onClick = onOpenShop,
    )
}
