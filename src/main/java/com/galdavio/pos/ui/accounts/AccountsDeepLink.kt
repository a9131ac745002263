package com.galdavio.pos.ui.accounts

/** Cross-module navigation for the Accounts tab: another tab
 *  sets what the Accounts tab should open to on next visit. */
object AccountsDeepLink {
    /** Tab to open, or null for the default. */
    var tab: AccountsTab? = null
    /** A voucher type to open a new entry for, or null. */
    var newEntry: String? = null
}
