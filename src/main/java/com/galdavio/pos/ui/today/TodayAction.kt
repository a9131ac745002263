/*
 * Lists every quick-action tile the Today strip can show, each with a fixed label and icon.
 * DEFAULT is an ordered selection of eight of the twelve entries, so it is the only place that
 * decides which tiles appear and in what order. Adding an entry does not add it to DEFAULT.
 */
package com.galdavio.pos.ui.today

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.filled.AddBox
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material.icons.filled.LibraryAdd
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.LockClock
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.PointOfSale
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.ui.graphics.vector.ImageVector

/** One tile in the Today quick-action strip. */
enum class TodayAction(val label: String, val icon: ImageVector) {
    NEW_BILL("New bill", Icons.Default.PointOfSale),
    RECEIVE_PAYMENT("Receive payment", Icons.Default.Payments),
    PURCHASE("Enter purchase", Icons.Default.LocalShipping),
    ADD_ITEM("Add item", Icons.Default.AddBox),
    /**
     * This is the only entry with an auto-mirrored icon, which flips in right-to-left layouts.
     */
    EXPENSE("Record expense", Icons.AutoMirrored.Filled.ReceiptLong),
    NEW_ENTRY("New transaction", Icons.Default.EditNote),
    CREATE_MASTER("Add item or customer", Icons.Default.LibraryAdd),
    CLOSE_SHIFT("Close shift", Icons.Default.LockClock),
    STOCK_COUNT("Count stock", Icons.Default.Inventory),
    ONLINE_ORDERS("Online orders", Icons.Default.ShoppingBag),
    STAFF("Staff", Icons.Default.Badge),
    REPORTS("Reports", Icons.Default.BarChart);

    /**
     * DEFAULT follows its own listed order rather than declaration order. It leaves out
     * STOCK_COUNT, ONLINE_ORDERS, STAFF and REPORTS, so those four are never in the default set.
     */
    companion object {
        /** Default set of actions. */
        val DEFAULT = listOf(
            NEW_BILL, NEW_ENTRY, PURCHASE, CREATE_MASTER,
            RECEIVE_PAYMENT, EXPENSE, ADD_ITEM, CLOSE_SHIFT,
        )
    }
}
