/*
 * Shell of the field app: FieldApp reads the view model's page and tab and shows a routed page
 * when page is set, otherwise one of four tab screens under a bottom navigation bar. Back presses
 * first leave a routed page through vm.back(), then return to tab 0, and only reach the system
 * once on tab 0 with no page. FieldViewModel holds the shared state (page, tab and message), and
 * every screen gets the same instance. FieldMe is the routed account page, whose sign-out button
 * hands control to the caller's callback.
 */
package com.galdavio.pos.ui.field

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Assignment
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galdavio.pos.ui.components.Panel
import com.galdavio.pos.ui.components.ScreenHeader
import com.galdavio.pos.ui.components.ToastOn
import com.galdavio.pos.ui.components.pageInsets
import com.galdavio.pos.ui.i18n.Lang
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors

/** Bottom-nav tabs: label, icon and one-line description. */
private val TABS = listOf(
    Triple("Today", Icons.Default.Home, "Today: your route and cash"),
    Triple("Shops", Icons.Default.Storefront, "Shops: find a shop or add one"),
    Triple("Orders", Icons.Default.Assignment, "Orders you took"),
    Triple("Cash", Icons.Default.Payments, "Cash you hold"),
)

/** App shell for the field app — bottom nav + routed pages. */
@Composable
fun FieldApp(onSignOut: () -> Unit, modifier: Modifier = Modifier, vm: FieldViewModel = viewModel()) {
    // Read once into a local so the back handler, bottom bar and router all see the same value,
    // and so the is-branches below can smart-cast it to reach shop, order and receipt.
    val page = vm.page
    // Enabled only while there is something to undo; when disabled, the press falls through to the
    // next back handler instead of being swallowed here.
    BackHandler(enabled = page != null || vm.tab != 0) {
        if (page != null) vm.back() else vm.tab = 0
    }
    // The callback sets message back to null, so the same text is not shown again on the next
    // recomposition.
    ToastOn(vm.message) { vm.message = null }
    Scaffold(
        modifier = modifier,
        bottomBar = {
            if (page == null) {
                // The bar is only built for tab screens, so a routed page fills the screen and is
                // left with back or its own header.
                Column {
                    HorizontalDivider(color = GaldavioColors.border)
                    NavigationBar(containerColor = GaldavioColors.surface, tonalElevation = 0.dp) {
                        // The list index is the tab number, so TABS order must match the when on
                        // tab below: Shops has index 1, sets tab to 1, and shows FieldShops.
                        TABS.forEachIndexed { i, (label, icon, desc) ->
                            NavigationBarItem(
                                selected = vm.tab == i,
                                onClick = { vm.tab = i },
                                icon = {
                                    Icon(
                                        icon,
                                        contentDescription = Lang.tr(desc),
                                        modifier = Modifier.size(22.dp),
                                    )
                                },
                                label = {
                                    Text(
                                        label,
                                        fontSize = 11.sp,
                                        fontWeight = if (vm.tab == i) {
                                            // Bold marks the selected tab's label, alongside the
                                            // colour change set in colors.
                                            FontWeight.Bold
                                        } else {
                                            FontWeight.Normal
                                        },
                                    )
                                },
                                colors = NavigationBarItemDefaults.colors(
                                    selectedIconColor = GaldavioColors.primaryBlue,
                                    selectedTextColor = GaldavioColors.primaryBlue,
                                    indicatorColor = GaldavioColors.selectedRowBg,
                                    unselectedIconColor = GaldavioColors.textSecondary,
                                    unselectedTextColor = GaldavioColors.textSecondary,
                                ),
                            )
                        }
                    }
                }
            }
        },
        containerColor = GaldavioColors.background,
    ) { inner ->
        // Consume the Scaffold's insets so the routed pages don't apply them again.
        Box(Modifier.padding(inner).consumeWindowInsets(inner).fillMaxSize()) {
            // A routed page always takes priority over the tab; tab is kept while the page shows,
            // so back returns to the same tab.
            when (page) {
                // Any tab value other than 0, 1 or 2 falls to the else branch, so tab 3, or an
                // out-of-range 7, both show FieldCash.
                null -> when (vm.tab) {
                    0 -> FieldToday(vm)
                    1 -> FieldShops(vm)
                    2 -> FieldOrders(vm)
                    else -> FieldCash(vm)
                }
                is FieldPage.Shop -> ShopPage(vm, page.shop)
                is FieldPage.TakeOrder -> TakeOrderPage(vm, page.shop)
                is FieldPage.NoOrder -> NoOrderPage(vm, page.shop)
                is FieldPage.Collect -> CollectPage(vm, page.shop)
                // AddShop and Me carry no data and are matched by equality rather than with is.
                FieldPage.AddShop -> AddShopPage(vm)
                is FieldPage.OrderSent -> OrderSentPage(vm, page.order)
                is FieldPage.OrderDetail -> OrderDetailPage(vm, page.order)
                is FieldPage.Receipt -> ReceiptPage(vm, page.receipt, page.phone)
                FieldPage.Me -> FieldMe(vm, onSignOut)
            }
        }
    }
}

/**
 * Account page: its header back arrow calls vm.back(), the same step the system back press takes
 * here.
 */
@Composable
private fun FieldMe(vm: FieldViewModel, onSignOut: () -> Unit) {
    Column(Modifier.fillMaxSize()) {
        ScreenHeader(title = "You", onBack = { vm.back() })
        // weight(1f) gives this column the height left below the header, a bounded height that
        // verticalScroll needs in order to scroll.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .pageInsets()
                .padding(vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Panel {
                Text("You are signed in on this phone.", fontWeight = FontWeight.Bold)
            }
            Panel {
                Text("Signing out keeps nothing on this phone.")
            }
            // Signing out is left entirely to onSignOut; this page clears no state itself. The 48
            // dp minimum height keeps the button an easy touch target.
            OutlinedButton(
                onClick = onSignOut,
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            ) { Text("Sign out") }
        }
    }
}
