/*
 * Folds each active-shift value into the billing view model's UI state, resolving the current
 * cashier from the staff list only when none is set yet.
 */
package com.galdavio.pos.ui.billing

import com.galdavio.pos.data.local.entities.ActiveShiftEntity
import com.galdavio.pos.data.remote.UserDto
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class ActiveShiftCollector(private val model: BillingViewModel) : FlowCollector<ActiveShiftEntity?> {
    override suspend fun emit(shift: ActiveShiftEntity?) {
        model._uiState.update { state ->
            // Keep an already set cashier; otherwise match the shift's cashier name against staff
            val resolved: UserDto? = state.currentCashier ?: state.staffUsers.firstOrNull { u ->
                u.displayName.equals(shift?.cashierName, ignoreCase = true) ||
                u.username.equals(shift?.cashierName, ignoreCase = true)
            }
            // Once a cashier is set it stays, even if a later shift names someone else.
            state.copy(activeShift = shift, currentCashier = resolved)
        }
    }
}
