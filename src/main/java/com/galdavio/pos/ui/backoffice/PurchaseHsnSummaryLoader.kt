package com.galdavio.pos.ui.backoffice

import com.galdavio.pos.ui.accounts.AccountDates

import kotlinx.coroutines.flow.update

/**
 * Charge le récapitulatif HSN/SAC des achats sur la période de `monthsBack`
 * et le publie dans l'état de l'écran ; en cas d'erreur, le récapitulatif
 * est remis à null.
 */
class PurchaseHsnSummaryLoader(
    private val monthsBack: Int,
    private val viewModel: BackOfficeViewModel,
) {
    suspend fun load() {
        // Both bounds use the same monthsBack offset.
        val from = AccountDates.monthStart(monthsBack)
        val to = AccountDates.monthEnd(monthsBack)
        try {
            val res = viewModel.apiService.getPurchaseHsnSummary(from, to)
            // An unsuccessful HTTP response doesn't throw; body() is then null, so the report is
            // cleared just as on an exception.
            viewModel._uiState.update { it.copy(purchaseHsnSummary = res.body()) }
        } catch (_: Exception) {
            viewModel._uiState.update { it.copy(purchaseHsnSummary = null) }
        }
    }
}
