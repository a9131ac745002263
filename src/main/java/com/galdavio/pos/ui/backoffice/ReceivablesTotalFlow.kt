/*
 * Exposes the receivables total as a flow: each collection subscribes to upstream anew and sends
 * every party list through a fresh ReceivablesTotalCollector.
 */
package com.galdavio.pos.ui.backoffice

import com.galdavio.pos.data.local.entities.PartyCacheEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Suma segura: sumOf devuelve 0.0 si no hay saldos positivos. */
class ReceivablesTotalFlow(private val upstream: Flow<List<PartyCacheEntity>>) : kotlinx.coroutines.flow.Flow<Double> {
    override suspend fun collect(collector: FlowCollector<Double>) {
        upstream.collect(
            ReceivablesTotalCollector(collector)
        )
    }
}
