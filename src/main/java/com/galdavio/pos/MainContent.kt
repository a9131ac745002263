/*
 * Builds the main screen's navigation and body from state that the caller owns. mainBottomBar and
 * mainContent split the navigation surface between them on useNavigationRail: when it is false the
 * bar draws the tabs, and when it is true the content draws a rail instead. Both draw their icons
 * through TabIcon, so the Sell badge matches. mainContent maps currentTab to a screen, and on the
 * More tab it maps activeMoreScreen to a sub-screen or to the hub. Every change goes back out
 * through the callbacks it was given, such as selectTab and onActiveMoreScreenChange. The
 * create-master sheet is drawn over whichever tab is showing.
 */
package com.galdavio.pos

import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galdavio.pos.data.local.entities.PartyCacheEntity
import com.galdavio.pos.data.local.entities.ProductCacheEntity
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.store.DeviceBranch
import com.galdavio.pos.ui.accounts.AccountsScreen
import com.galdavio.pos.ui.audit.StockAuditScreen
import com.galdavio.pos.ui.backoffice.BackOfficeUiState
import com.galdavio.pos.ui.backoffice.GstTaxReportsScreen
import com.galdavio.pos.ui.backoffice.InventoryStocktakeScreen
import com.galdavio.pos.ui.backoffice.PurchaseInwardScreen
import com.galdavio.pos.ui.backoffice.RepackScreen
import com.galdavio.pos.ui.backoffice.StockInsightsScreen
import com.galdavio.pos.ui.billing.BillingScreen
import com.galdavio.pos.ui.billing.BillingUiState
import com.galdavio.pos.ui.billing.openShiftCloseDialogWithGuard
import com.galdavio.pos.ui.books.AccountsUsedScreen
import com.galdavio.pos.ui.books.ChequesScreen
import com.galdavio.pos.ui.books.FixedAssetsScreen
import com.galdavio.pos.ui.branches.BranchesScreen
import com.galdavio.pos.ui.components.CreateMasterSheet
import com.galdavio.pos.ui.counters.CountersReviewScreen
import com.galdavio.pos.ui.counters.DayCloseScreen
import com.galdavio.pos.ui.counters.ShortagesScreen
import com.galdavio.pos.ui.deliveries.DeliveriesScreen
import com.galdavio.pos.ui.ewaybill.EWayBillScreen
import com.galdavio.pos.ui.expenses.ExpensesScreen
import com.galdavio.pos.ui.field.FieldBeatsScreen
import com.galdavio.pos.ui.field.FieldSalesmenScreen
import com.galdavio.pos.ui.field.FieldShopsScreen
import com.galdavio.pos.ui.field.FieldVisitsScreen
import com.galdavio.pos.ui.help.HelpScreen
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.imports.ImportScreen
import com.galdavio.pos.ui.khata.KhataScreen
import com.galdavio.pos.ui.more.MoreGroupId
import com.galdavio.pos.ui.more.MoreScreen
import com.galdavio.pos.ui.more.MoreSubScreen
import com.galdavio.pos.ui.navigation.PosNavigationTab
import com.galdavio.pos.ui.notes.NoteRegisterScreen
import com.galdavio.pos.ui.online.OnlineOrdersScreen
import com.galdavio.pos.ui.online.OnlineShopSettings
import com.galdavio.pos.ui.online.OnlineWatch
import com.galdavio.pos.ui.orders.OrdersScreen
import com.galdavio.pos.ui.payments.UpiQrScreen
import com.galdavio.pos.ui.pharmacy.PharmacyScreen
import com.galdavio.pos.ui.plan.PlanBanner
import com.galdavio.pos.ui.plan.PlanScreen
import com.galdavio.pos.ui.pricing.PricingScreen
import com.galdavio.pos.ui.reports.ComplianceScreen
import com.galdavio.pos.ui.reports.SalesBySalesmanScreen
import com.galdavio.pos.ui.sales.SalesLedgerScreen
import com.galdavio.pos.ui.settings.BusinessSetupScreen
import com.galdavio.pos.ui.settings.FeaturesScreen
import com.galdavio.pos.ui.settings.SettingsScreen
import com.galdavio.pos.ui.setup.NotACounterNotice
import com.galdavio.pos.ui.staff.StaffScreen
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.ui.today.AlertsScreen
import com.galdavio.pos.ui.today.TodayScreen
import com.galdavio.pos.ui.today.placeScreen
import com.galdavio.pos.util.PosPermissions
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** The bottom bar of the main scaffold; on wide screens the rail in [mainContent] takes its
 *  place. The Sell tab shows how many lines the open bill has. */
@Composable
fun mainBottomBar(
    useNavigationRail: Boolean,
    selectTab: (PosNavigationTab) -> Unit,
    navTabs: List<PosNavigationTab>,
    currentTab: PosNavigationTab,
    uiState: BillingUiState,
) {
    // Returning before any drawing means only one navigation surface is ever composed, because
    // mainContent checks the same flag to decide on the rail.
    if (useNavigationRail) return
    // Items follow navTabs order, and one is marked selected by plain equality with currentTab.
    NavigationBar(containerColor = GaldavioColors.surface) {
        navTabs.forEach { tab ->
            NavigationBarItem(
                selected = tab == currentTab,
                onClick = { selectTab(tab) },
                icon = { TabIcon(tab, uiState) },
                label = { Text(tab.title) },
            )
        }
    }
}

/**
 * Both the bottom bar and the rail use this icon. It draws the badge only on the BILLING tab and
 * only while the bill has lines: a lineCount of 3 shows "3", and a lineCount of 0 shows no badge
 * at all.
 */
@Composable
private fun TabIcon(tab: PosNavigationTab, uiState: BillingUiState) {
    // The badge slot is always supplied but left empty for other tabs, so every icon keeps the
    // same layout.
    BadgedBox(badge = {
        if (tab == PosNavigationTab.BILLING && uiState.lineCount > 0) Badge { Text("${uiState.lineCount}") }
    }) {
        // contentDescription comes from the tab, so screen readers announce the tab even though
        // the badge number is not part of it.
        Icon(tab.icon, contentDescription = tab.contentDescription)
    }
}

/**
 * The main scaffold's content: the rail on wide screens, the plan banner, then the current tab.
 * On the More tab an open sub-screen shows instead of the hub; each sub-screen is routed here
 * once its screen is in the app, and one that is not yet routed leaves the hub showing.
 */
@Composable
fun mainContent(
    useNavigationRail: Boolean,
    selectTab: (PosNavigationTab) -> Unit,
    navTabs: List<PosNavigationTab>,
    currentTab: PosNavigationTab,
    billingUiState: BillingUiState,
    currentRole: String,
    activeMoreScreen: MoreSubScreen?,
    onActiveMoreScreenChange: (MoreSubScreen?) -> Unit,
    activeMoreGroup: MoreGroupId?,
    onActiveMoreGroupChange: (MoreGroupId?) -> Unit,
    mainActivity: MainActivity,
    showCreateMaster: Boolean,
    onShowCreateMasterChange: (Boolean) -> Unit,
    lowStockProducts: List<ProductCacheEntity>,
    backOfficeUiState: BackOfficeUiState,
    allParties: List<PartyCacheEntity>,
    setupComplete: Boolean,
    onSetupCompleteChange: (Boolean) -> Unit,
    isLoggedIn: Boolean,
    onLoggedInChange: (Boolean) -> Unit,
    innerPadding: PaddingValues,
) {
    // The context is read here, during composition, because the Toast in the sheet's onDone runs
    // later in a plain lambda where LocalContext cannot be read.
    val context = LocalContext.current
    // One billing view model, taken from the activity, is shared by Today, Billing, Ledger, Khata
    // and the hub, so a party or line set on one of them is seen by the others.
    val billing = mainActivity.billingViewModel
    // Opens a More screen from anywhere: the More tab, then the screen over the hub.
    val openScreen: (MoreSubScreen) -> Unit = { screen ->
        selectTab(PosNavigationTab.MORE)
        onActiveMoreScreenChange(screen)
    }
    // Only the sub-screen is cleared; activeMoreGroup is kept, so Back from a sub-screen returns
    // to the same group in the hub.
    val closeScreen = { onActiveMoreScreenChange(null) }

    // innerPadding goes on the whole row, so the rail and the content both stay clear of the
    // scaffold's bars.
    Row(Modifier.fillMaxSize().padding(innerPadding)) {
        // This uses the same flag that makes mainBottomBar draw nothing, so on wide screens the
        // rail is the only way to switch tabs.
        if (useNavigationRail) {
            NavigationRail(containerColor = GaldavioColors.surface) {
                // Rail items take the same selection rule and the same badged icon as the bottom
                // bar items.
                navTabs.forEach { tab ->
                    NavigationRailItem(
                        selected = tab == currentTab,
                        onClick = { selectTab(tab) },
                        icon = { TabIcon(tab, billingUiState) },
                        label = { Text(tab.title) },
                    )
                }
            }
        }
        // With weight(1f) the column takes all the width the rail leaves. navTabs must not be
        // empty, since first() below throws on an empty list. The banner's owner check is an exact
        // match on "OWNER".
        Column(Modifier.weight(1f)) {
            // navTabs starts with the home tab.
            PlanBanner(
                isOwner = currentRole == "OWNER",
                onOpen = { openScreen(MoreSubScreen.PLAN) },
                onHome = currentTab == navTabs.first(),
            )
            // The box fills the height under the plan banner, so each tab screen gets the rest of
            // the column.
            Box(Modifier.weight(1f)) {
                when (currentTab) {
                    // Closing a shift from Today switches to Billing first. It then launches the
                    // guarded dialog on the activity's lifecycleScope, which keeps the coroutine
                    // alive after TodayScreen leaves the composition because of that tab switch.
                    PosNavigationTab.TODAY -> TodayScreen(
                        role = currentRole,
                        onOpenScreen = openScreen,
                        onSell = { selectTab(PosNavigationTab.BILLING) },
                        onCloseShift = {
                            selectTab(PosNavigationTab.BILLING)
                            mainActivity.lifecycleScope.launch { billing.openShiftCloseDialogWithGuard() }
                        },
                        onCreateMaster = { onShowCreateMasterChange(true) },
                        onlineShopOn = OnlineWatch.enabled,
                    )
                    // A device set up without billing says so instead of selling.
                    PosNavigationTab.BILLING -> if (!DeviceBranch.takesBills) {
                        // openScreen switches to the More tab as well, so the settings button on
                        // the Sell tab lands on Business setup.
                        NotACounterNotice(onOpenSettings = { openScreen(MoreSubScreen.BUSINESS_SETUP) })
                    } else {
                        // Creating an item from the bill sends the user to Inventory on the More
                        // tab rather than opening a sheet here.
                        BillingScreen(billing, onCreateItem = { openScreen(MoreSubScreen.INVENTORY) })
                    }
                    // A null screen, or a sub-screen with no branch below, shows the hub. The
                    // hub's counts are worked out here: lowStockCount is the list size;
                    // draftPurchasesCount is 1 or 0 depending on whether a draft invoice id
                    // exists; receivablesCount counts customers whose balance is above 0.01, so a
                    // balance of 0.005 is not counted.
                    PosNavigationTab.MORE -> when (activeMoreScreen) {
                        // An alert is turned into a sub-screen by placeScreen and opened through
                        // openScreen, which puts that screen in place of Alerts.
                        MoreSubScreen.ALERTS -> AlertsScreen(
                            onBack = closeScreen,
                            onOpen = { openScreen(placeScreen(it)) },
                            onChanged = {},
                        )
                        MoreSubScreen.PLAN -> PlanScreen(onBack = closeScreen)
                        // Picking a party sets it on the shared bill and jumps to Billing.
                        // activeMoreScreen stays on PARTY_KHATA, so returning to More shows the
                        // khata again.
                        MoreSubScreen.PARTY_KHATA -> KhataScreen(mainActivity.khataViewModel, onBack = closeScreen) { party ->
                            billing.setParty(party); selectTab(PosNavigationTab.BILLING)
                        }
                        // Credit and debit notes share one register screen, and the sales flag
                        // picks which kind it lists.
                        MoreSubScreen.CREDIT_NOTES -> NoteRegisterScreen(sales = true, onBack = closeScreen)
                        MoreSubScreen.DEBIT_NOTES -> NoteRegisterScreen(sales = false, onBack = closeScreen)
                        MoreSubScreen.PRICING -> PricingScreen(onBack = closeScreen)
                        // Inventory and Purchase inward share the activity's back-office view
                        // model. Opening purchases replaces the Inventory screen, so Back from
                        // purchases goes to the hub, not to Inventory.
                        MoreSubScreen.INVENTORY -> InventoryStocktakeScreen(mainActivity.backOfficeViewModel, onBack = closeScreen,
                            onOpenPurchases = { openScreen(MoreSubScreen.PURCHASE_INWARD) })
                        MoreSubScreen.PURCHASE_INWARD -> PurchaseInwardScreen(mainActivity.backOfficeViewModel, onBack = closeScreen)
                        MoreSubScreen.GST_REPORTS -> GstTaxReportsScreen(mainActivity.backOfficeViewModel, onBack = closeScreen)
                        MoreSubScreen.INSIGHTS -> StockInsightsScreen(onBack = closeScreen)
                        MoreSubScreen.REPACK -> RepackScreen(onBack = closeScreen)
                        // viewModel() takes the instance from the current ViewModelStoreOwner, so
                        // closing and reopening this screen under the same owner gives back the
                        // same instance and its state.
                        MoreSubScreen.EWAYBILLS -> EWayBillScreen(viewModel(), onBack = closeScreen)
                        MoreSubScreen.ACCOUNTS -> AccountsScreen(mainActivity.accountsViewModel, currentRole, onBack = closeScreen)
                        MoreSubScreen.CHEQUES -> ChequesScreen(onBack = closeScreen)
                        MoreSubScreen.FIXED_ASSETS -> FixedAssetsScreen(onBack = closeScreen)
                        MoreSubScreen.ACCOUNTS_USED -> AccountsUsedScreen(onBack = closeScreen)
                        MoreSubScreen.EXPENSES -> ExpensesScreen(onBack = closeScreen)
                        MoreSubScreen.MORE_REPORTS -> ComplianceScreen(viewModel(), onBack = closeScreen)
                        MoreSubScreen.SALES_BY_SALESMAN -> SalesBySalesmanScreen(onBack = closeScreen)
                        // Day close and Shortages each replace Counters, so Back from either of
                        // them returns to the hub.
                        MoreSubScreen.COUNTERS -> CountersReviewScreen(onBack = closeScreen,
                            onCloseDay = { openScreen(MoreSubScreen.DAY_CLOSE) }, onShortages = { openScreen(MoreSubScreen.SHORTAGES) })
                        MoreSubScreen.DAY_CLOSE -> DayCloseScreen(onBack = closeScreen)
                        MoreSubScreen.SHORTAGES -> ShortagesScreen(onBack = closeScreen)
                        // Staff, like Accounts, gets the role, so that screen can decide what this
                        // role may do.
                        MoreSubScreen.STAFF -> StaffScreen(mainActivity.staffViewModel, currentRole, onBack = closeScreen)
                        MoreSubScreen.BRANCHES -> BranchesScreen(viewModel(), onBack = closeScreen)
                        MoreSubScreen.STOCK_AUDIT -> StockAuditScreen(currentRole, onBack = closeScreen)
                        MoreSubScreen.ORDERS -> OrdersScreen(onBack = closeScreen)
                        // With no counter bound to the device, an empty string is passed as the
                        // counter id.
                        MoreSubScreen.ONLINE_ORDERS -> OnlineOrdersScreen(viewModel(), DeviceBranch.counterId ?: "", onBack = closeScreen, role = currentRole)
                        MoreSubScreen.ONLINE_SHOP -> OnlineShopSettings(viewModel(), onBack = closeScreen)
                        MoreSubScreen.UPI_QR -> UpiQrScreen(onBack = closeScreen)
                        MoreSubScreen.DELIVERIES -> DeliveriesScreen(viewModel(), cashierRole = currentRole, onBack = closeScreen)
                        MoreSubScreen.BUSINESS_SETUP -> BusinessSetupScreen(viewModel(), currentRole, onBack = closeScreen)
                        MoreSubScreen.FEATURES -> FeaturesScreen(currentRole, onBack = closeScreen)
                        MoreSubScreen.SETTINGS -> SettingsScreen(onBack = closeScreen)
                        MoreSubScreen.HELP -> HelpScreen(viewModel(), onBack = closeScreen)
                        MoreSubScreen.IMPORT -> ImportScreen(viewModel(), onBack = closeScreen)
                        MoreSubScreen.PHARMACY -> PharmacyScreen(viewModel(), onBack = closeScreen)
                        MoreSubScreen.FIELD_SALESMEN -> FieldSalesmenScreen(onBack = closeScreen)
                        MoreSubScreen.FIELD_SHOPS -> FieldShopsScreen(onBack = closeScreen)
                        MoreSubScreen.FIELD_VISITS -> FieldVisitsScreen(onBack = closeScreen)
                        // This is the last routed screen. Everything else, null included, reaches
                        // the hub below. The hub's sign-out clears the device binding and the
                        // session, resets both the screen and the group to null, and then reports
                        // the user as logged out, so the next login starts at the hub's top level.
                        MoreSubScreen.FIELD_BEATS -> FieldBeatsScreen(onBack = closeScreen)
                        else -> MoreScreen(
                            role = currentRole,
                            group = activeMoreGroup,
                            onGroup = onActiveMoreGroupChange,
                            onOpen = onActiveMoreScreenChange,
                            onSwitchFirm = { firm -> mainActivity.switchFirm(firm) },
                            onSwitchCashier = { billing._uiState.update { it.copy(showCashierSwitchDialog = true) } },
                            onSignOut = {
                                DeviceBranch.clear()
                                ApiClient.signOut()
                                onActiveMoreScreenChange(null)
                                onActiveMoreGroupChange(null)
                                onLoggedInChange(false)
                            },
                            lowStockCount = lowStockProducts.size,
                            draftPurchasesCount = if (backOfficeUiState.draftInvoiceId != null) 1 else 0,
                            receivablesCount = allParties.count { it.partyType == "CUSTOMER" && it.currentBalance > 0.01 },
                            onlineShopOn = OnlineWatch.enabled,
                            onlineWaiting = OnlineWatch.waiting,
                        )
                    }
                    // The ledger reads the same billing view model, and its back action goes to
                    // the Billing tab rather than to the previous tab.
                    PosNavigationTab.LEDGER -> SalesLedgerScreen(billing, onBackToBilling = { selectTab(PosNavigationTab.BILLING) })
                }
            }
        }
    }

    // The sheet is composed after the row and outside the tab switch, so it shows over whichever
    // tab is current.
    if (showCreateMaster) {
        // For a role without inventory access, onCreateItem is null. Otherwise it hides the sheet
        // before opening Inventory. onDone always hides the sheet and shows a short Toast only
        // when a message comes back.
        CreateMasterSheet(
            canAccounts = PosPermissions.canAccessAccounts(currentRole),
            onCreateItem = if (PosPermissions.canAccessInventory(currentRole)) {
                { onShowCreateMasterChange(false); openScreen(MoreSubScreen.INVENTORY) }
            } else null,
            onDone = { message ->
                onShowCreateMasterChange(false)
                message?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }
            },
        )
    }
}
