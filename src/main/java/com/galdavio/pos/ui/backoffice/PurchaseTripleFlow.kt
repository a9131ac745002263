/*
 * Turns back-office UI states into triples of vendor id, invoice number and items by wrapping each
 * collector in PurchaseTripleMapper.
 */
package com.galdavio.pos.ui.backoffice

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PurchaseTripleFlow(
    private val upstream: Flow<BackOfficeUiState>
) : Flow<Triple<String?, String?, List<InwardItemDraft>>> {

    override suspend fun collect(collector: FlowCollector<Triple<String?, String?, List<InwardItemDraft>>>) {
        upstream.collect(PurchaseTripleMapper(collector))
    }
}
