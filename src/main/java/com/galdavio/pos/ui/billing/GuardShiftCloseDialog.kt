package com.galdavio.pos.ui.billing

import kotlinx.coroutines.flow.update

/**
 * Opens the close-shift dialog only when a shift is active or one is left open from an earlier day
 * (closeShift closes that one). Refreshes the active shift first if none is loaded; shows a message
 * when no shift is open on this counter.
 */
internal suspend fun BillingViewModel.openShiftCloseDialogWithGuard() {
    // A null here may only mean nothing is loaded yet, so refresh once before deciding.
    if (_uiState.value.activeShift == null) syncActiveShift()
    if (_uiState.value.activeShift != null || _uiState.value.leftOpenShift != null) {
        _uiState.update {
            it.copy(showShiftCloseDialog = true)
        }
    } else {
        _uiState.update {
            it.copy(errorMessage = "No shift is open on this counter.")
        }
    }
}
