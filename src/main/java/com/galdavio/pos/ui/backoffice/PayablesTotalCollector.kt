/*
 * Turns each party list into the sum of its negative balances, with the sign flipped so the total
 * is positive.
 */
package com.galdavio.pos.ui.backoffice

import com.galdavio.pos.data.local.entities.PartyCacheEntity
import kotlinx.coroutines.flow.FlowCollector

class PayablesTotalCollector(private val downstream: FlowCollector<Double>) : FlowCollector<List<PartyCacheEntity>> {
    override suspend fun emit(value: List<PartyCacheEntity>) {
        // Example: balances -50.0, 20.0 and -30.0 emit 80.0, and an empty list emits 0.0.
        downstream.emit(
            value = value.asSequence()
                .filter { c -> c.currentBalance < 0.0 }
                .sumOf { c -> -c.currentBalance }
        )
    }
}
