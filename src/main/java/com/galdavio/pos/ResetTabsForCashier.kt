package com.galdavio.pos

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.galdavio.pos.ui.billing.BillingUiState
import com.galdavio.pos.ui.more.MoreSubScreen
import com.galdavio.pos.ui.navigation.PosNavigationTab

/**
 * Return to [homeTab] and close any open More sub-screen once a cashier is
 * signed in.
 */
fun resetTabsForCashier(
    homeTab: PosNavigationTab,
    billingUiState: State<BillingUiState>,
    currentTab: MutableState<PosNavigationTab>,
    activeMoreScreen: MutableState<MoreSubScreen?>,
) {
    // Only the presence of a cashier matters here.
    if (billingUiState.value.currentCashier != null) {
        // With no cashier signed in, both the tab and any open sub-screen stay as they are.
        currentTab.value = homeTab
        // Null means no More sub-screen is open.
        activeMoreScreen.value = null
    }
}
