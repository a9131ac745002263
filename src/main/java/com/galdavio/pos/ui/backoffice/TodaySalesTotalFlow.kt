package com.galdavio.pos.ui.backoffice

import com.galdavio.pos.data.local.entities.InvoiceEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Total de ventas del día a partir de la lista de facturas. */
class TodaySalesTotalFlow(private val upstream: Flow<List<InvoiceEntity>>) : kotlinx.coroutines.flow.Flow<Double> {
    /**
     * Emits one daily total each time upstream emits a new invoice list.
     */
    override suspend fun collect(collector: FlowCollector<Double>) {
        upstream.collect(
            TodaySalesTotalCollector(collector)
        )
    }
}
