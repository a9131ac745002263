package com.galdavio.pos

/** Ask the billing view model to refresh its session. */
fun refreshBillingSession(activity: MainActivity) {
    // Only delegates to the view model; this function keeps no state of its own.
    activity.billingViewModel.refreshSession()
}
