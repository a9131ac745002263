package com.galdavio.pos

import androidx.compose.runtime.MutableState
import com.galdavio.pos.data.remote.ApiClient

/**
 * Decide the first-run setup flag. A user whose active firm has a role other
 * than OWNER counts as set up; otherwise the first business decides via its
 * setup-completed flag. Network errors leave the flag unchanged.
 */
suspend fun MainActivity.checkSetupStatus(
    loggedIn: MutableState<Boolean>,
    setupComplete: MutableState<Boolean>,
    setupChecked: MutableState<Boolean>,
) {
    // Does nothing when logged out or already set up; setupChecked then keeps its old value.
    if (loggedIn.value && !setupComplete.value) {
        var hasSetupFlag = false
        try {
            val api = ApiClient.service
            val firms = api.getFirms().body().orEmpty()
            val activeRole = firms.firstOrNull { it.isActive }?.role
            // Short-circuits, so businesses are fetched only when there is no active firm or its
            // role is OWNER.
            hasSetupFlag = (activeRole != null && activeRole != "OWNER") || run {
                val business = api.getBusinesses().body()?.results?.firstOrNull()
                business?.setupCompleted == true
            }
        } catch (_: Exception) {}
        // A false result is never stored, so an earlier saved flag stays.
        if (hasSetupFlag) {
            setupPrefs.edit().putBoolean(setupKey(), true).apply()
            setupComplete.value = true
        }
        setupChecked.value = true
    }
}
