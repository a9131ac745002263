/*
 * Fixes eight groups, each pairing a display title, a one-line hint of its contents and an icon
 * from the filled Material set.
 */
package com.galdavio.pos.ui.more

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.AddShoppingCart
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.PointOfSale
import androidx.compose.material.icons.filled.Route
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order sets each constant's ordinal and the order of entries and values(), so moving
 * a constant changes both.
 */
enum class MoreGroupId(val title: String, val hint: String, val icon: ImageVector) {
    SALES("Sales", "Orders, customers, offers…", Icons.Default.PointOfSale),
    FIELD("Field sales", "Salesmen, beats, visits…", Icons.Default.Route),
    PURCHASES("Purchases", "Supplier bills, expenses…", Icons.Default.AddShoppingCart),
    STOCK("Stock", "Items, counts, branches…", Icons.Default.Inventory2),
    MONEY("Money", "Accounts, cash, cheques…", Icons.Default.AccountBalanceWallet),
    REPORTS("Reports & GST", "Reports, GST returns…", Icons.Default.Assessment),
    SETTINGS("Settings", "Shop, plan, features…", Icons.Default.Settings),
    /**
     * Unlike the other hints, this one lists its contents in full, with no trailing ellipsis.
     */
    STAFF("Staff", "Attendance, advances and salaries", Icons.Default.Badge),
}
