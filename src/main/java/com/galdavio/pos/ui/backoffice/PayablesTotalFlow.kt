/*
 * Exposes the payables total as a flow: each collection restarts upstream and passes every party
 * list through a new PayablesTotalCollector.
 */
package com.galdavio.pos.ui.backoffice

import com.galdavio.pos.data.local.entities.PartyCacheEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Suma segura: Double.sumOf de lista vacía devuelve 0.0. */
class PayablesTotalFlow(private val upstream: Flow<List<PartyCacheEntity>>) : kotlinx.coroutines.flow.Flow<Double> {
    override suspend fun collect(collector: FlowCollector<Double>) {
        upstream.collect(
            PayablesTotalCollector(collector)
        )
    }
}
