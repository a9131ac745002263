/*
 * Holds Compose state for the sales-by-salesman report over a date range that defaults to the
 * current month's first day through today.
 */
package com.galdavio.pos.ui.reports

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.galdavio.pos.ui.components.ApiViewModel
import java.time.LocalDate

class SalesBySalesmanViewModel : ApiViewModel() {
    private val today: LocalDate = LocalDate.now()
    var from by mutableStateOf(today.withDayOfMonth(1).toString())
    var to by mutableStateOf(today.toString())
    var result by mutableStateOf<SalesBySalesmanDto?>(null)

    /**
     * Replaces result with the response for the current from and to values.
     */
    fun load() {
        call({ salesBySalesman(from, to) }) { result = it }
    }
}
