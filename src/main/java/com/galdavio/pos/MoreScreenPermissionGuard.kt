/*
 * Maps the open More sub-screen to a PosPermissions check for the given role, and clears the
 * screen state when that check fails, so a role change can push the user back out of a screen.
 * Nothing happens when no sub-screen is open.
 */
package com.galdavio.pos

import androidx.compose.runtime.MutableState
import com.galdavio.pos.ui.more.MoreSubScreen
import com.galdavio.pos.util.PosPermissions

/**
 * Close the active "More" sub-screen if [currentRole] may not see it.
 *
 * One entry per [MoreSubScreen]: the `when` is exhaustive (no `else`), so a
 * new sub-screen has to be listed here explicitly.
 */
fun guardMoreScreenPermission(
    currentRole: String,
    activeMoreScreen: MutableState<MoreSubScreen?>,
) {
    // A null screen skips the whole check, so the state is not written in that case.
    activeMoreScreen.value?.let { activeScreen ->
        val allowed = when (activeScreen) {
            // For example, if canAccessInventory returns false for the role while REPACK is open,
            // allowed is false and the screen is cleared below.
            MoreSubScreen.INVENTORY,
            MoreSubScreen.INSIGHTS,
            MoreSubScreen.REPACK -> PosPermissions.canAccessInventory(currentRole)
            MoreSubScreen.PURCHASE_INWARD,
            MoreSubScreen.DEBIT_NOTES -> PosPermissions.canAccessPurchases(currentRole)
            MoreSubScreen.PARTY_KHATA,
            MoreSubScreen.CREDIT_NOTES -> PosPermissions.canAccessKhata(currentRole)
            MoreSubScreen.GST_REPORTS -> PosPermissions.canAccessGstAudit(currentRole)
            MoreSubScreen.ACCOUNTS,
            MoreSubScreen.EXPENSES,
            MoreSubScreen.CHEQUES,
            MoreSubScreen.FIXED_ASSETS,
            MoreSubScreen.ACCOUNTS_USED -> PosPermissions.canAccessAccounts(currentRole)
            MoreSubScreen.STAFF -> PosPermissions.canAccessStaff(currentRole)
            MoreSubScreen.COUNTERS,
            MoreSubScreen.DAY_CLOSE,
            MoreSubScreen.SHORTAGES -> PosPermissions.canReviewCounters(currentRole)
            MoreSubScreen.SETTINGS,
            MoreSubScreen.BUSINESS_SETUP -> PosPermissions.canAccessSettings(currentRole)
            // Plan and features are for the owner only.
            MoreSubScreen.PLAN,
            MoreSubScreen.FEATURES -> currentRole == "OWNER"
            MoreSubScreen.FIELD_SALESMEN,
            MoreSubScreen.FIELD_SHOPS,
            MoreSubScreen.FIELD_VISITS,
            MoreSubScreen.FIELD_BEATS,
            MoreSubScreen.BRANCHES,
            MoreSubScreen.ORDERS,
            MoreSubScreen.EWAYBILLS,
            MoreSubScreen.PRICING,
            MoreSubScreen.PHARMACY,
            MoreSubScreen.IMPORT -> PosPermissions.canRunBusiness(currentRole)
            // Reports use the same accounts check as ACCOUNTS, so a role without accounts access
            // loses these screens too.
            MoreSubScreen.MORE_REPORTS,
            MoreSubScreen.SALES_BY_SALESMAN -> PosPermissions.canAccessAccounts(currentRole)
            // Uses canRunBusiness, the same check as the field, branch and pricing screens above.
            MoreSubScreen.ONLINE_SHOP -> PosPermissions.canRunBusiness(currentRole)
            // Open to every role.
            MoreSubScreen.HELP,
            MoreSubScreen.ALERTS,
            MoreSubScreen.STOCK_AUDIT,
            MoreSubScreen.ONLINE_ORDERS,
            MoreSubScreen.UPI_QR,
            MoreSubScreen.DELIVERIES -> true
        }
        // Only a denied screen is written; an allowed one keeps its state, so repeated calls with
        // the same role change nothing.
        if (!allowed) activeMoreScreen.value = null
    }
}
