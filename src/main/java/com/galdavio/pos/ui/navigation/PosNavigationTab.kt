package com.galdavio.pos.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.ui.graphics.vector.ImageVector

/** A top-level tab in the bottom bar. */
enum class PosNavigationTab(val title: String, val icon: ImageVector, val contentDescription: String) {
    /** Today's sales, cash and what needs doing. */
    TODAY("Today", Icons.Default.Home, "Today: sales, cash and what needs doing"),
    /** Making a bill. */
    BILLING("Sell", Icons.Default.ShoppingCart, "Sell: make a bill"),
    /** The bills already made. */
    LEDGER("Bills", Icons.Default.ReceiptLong, "Bills"),
    /** Operations and everything else. */
    MORE("More", Icons.Default.Menu, "Operations & More Hub")
}
