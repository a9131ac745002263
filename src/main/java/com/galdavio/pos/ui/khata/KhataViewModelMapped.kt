/*
 * Exposes a KhataUiState flow as a flow of (query, filter, dues) triples: each collection collects
 * the source once, and every state is reduced to its triple before it reaches the downstream
 * collector.
 */
package com.galdavio.pos.ui.khata

import com.galdavio.pos.data.remote.PartyDueDto
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class KhataViewModelMapped(private val thisUnsafeTransform: Flow<KhataUiState>) : Flow<Triple<String, KhataFilter, Map<String, PartyDueDto>>> {

    override suspend fun collect(collector: FlowCollector<Triple<String, KhataFilter, Map<String, PartyDueDto>>>) = thisUnsafeTransform.collect(
        KhataViewModelMapCollector<KhataUiState>(collector)
    )
}
