/*
 * Recomputes the day's sales on every invoice list, so the result follows both list changes and
 * the date at the moment of emission.
 */
package com.galdavio.pos.ui.backoffice

import com.galdavio.pos.data.local.entities.InvoiceEntity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.FlowCollector

/** Suma el total de las facturas de hoy, sin contar canceladas, devueltas ni cotizaciones. */
class TodaySalesTotalCollector(private val downstream: FlowCollector<Double>) : FlowCollector<List<InvoiceEntity>> {
    override suspend fun emit(value: List<InvoiceEntity>) {
        // Today's date is formatted on each emit, in the default time zone.
        val todayStr = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(
            Date()
        )
        downstream.emit(
            value = value.asSequence()
                .filter { inv ->
                    inv.status !in listOf("CANCELLED", "RETURNED", "QUOTE") &&
                            inv.invoiceDate.startsWith(todayStr)
                }
                .sumOf { inv -> inv.grandTotal }
        )
    }
}
