/*
 * Adapts a collector of (query, filter, dues) triples so it can take KhataUiState values,
 * forwarding only those three fields of each state.
 */
package com.galdavio.pos.ui.khata

import com.galdavio.pos.data.remote.PartyDueDto
import kotlinx.coroutines.flow.FlowCollector

class KhataViewModelMapCollector<T>(private val thisUnsafeFlow: FlowCollector<Triple<String, KhataFilter, Map<String, PartyDueDto>>>) : FlowCollector<KhataUiState> {

    override suspend fun emit(value: KhataUiState) = thisUnsafeFlow.emit(
        Triple(value.query, value.filter, value.dues)
    )
}
