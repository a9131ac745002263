/*
 * Forwards every UI state, including repeats, as a triple of purchase vendor id (null when there
 * is no vendor), invoice number and items.
 */
package com.galdavio.pos.ui.backoffice

import kotlinx.coroutines.flow.FlowCollector

internal class PurchaseTripleMapper(
    private val collector: FlowCollector<Triple<String?, String?, List<InwardItemDraft>>>,
) : FlowCollector<BackOfficeUiState> {
    override suspend fun emit(value: BackOfficeUiState) {
        collector.emit(Triple(value.purchaseVendor?.id, value.purchaseVendorInvoiceNumber, value.purchaseItems))
    }
}
