/*
 * Turns each party list into the sum of its strictly positive balances, emitting one total per
 * list.
 */
package com.galdavio.pos.ui.backoffice

import com.galdavio.pos.data.local.entities.PartyCacheEntity
import kotlinx.coroutines.flow.FlowCollector

/** Suma segura: Double.sumOf de lista vacía devuelve 0.0. */
class ReceivablesTotalCollector(private val downstream: FlowCollector<Double>) : FlowCollector<List<PartyCacheEntity>> {
    override suspend fun emit(value: List<PartyCacheEntity>) {
        // Example: balances 100.0, -40.0, 0.0 and 25.0 emit 125.0, because zero and negative
        // balances are skipped.
        downstream.emit(
            value = value.asSequence()
                .filter { c -> c.currentBalance > 0.0 }
                .sumOf { c -> c.currentBalance }
        )
    }
}
