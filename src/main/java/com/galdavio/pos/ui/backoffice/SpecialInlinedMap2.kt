package com.galdavio.pos.ui.backoffice

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each collector starts its own pass over upstream, and every upstream value is handed to a new
 * SpecialInlinedMap2Collector that wraps that collector.
 */
class SpecialInlinedMap2(private val upstream: Flow<Any?>) : kotlinx.coroutines.flow.Flow<List<kotlin.Pair<String, String>>> {
    override suspend fun collect(collector: FlowCollector<List<kotlin.Pair<String, String>>>) {
        upstream.collect(SpecialInlinedMap2Collector(collector))
    }
}
