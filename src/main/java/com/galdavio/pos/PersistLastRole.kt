package com.galdavio.pos

import android.content.SharedPreferences
import androidx.compose.runtime.State
import com.galdavio.pos.ui.billing.BillingUiState

/**
 * Remember the role of the signed-in cashier under "last_role". Only a known
 * cashier's role is stored.
 */
fun persistLastRole(
    billingUiState: State<BillingUiState>,
    rolePrefs: SharedPreferences,
) {
    // Skips the write when there is no cashier or the cashier has no role.
    billingUiState.value.currentCashier?.role?.let { role ->
        rolePrefs.edit().putString("last_role", role).apply()
    }
}
