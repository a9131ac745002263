/*
 * Holds Compose state for three compliance reports: a GSTR-9 result for one fiscal year, plus a
 * tds194q register and a cash-flow statement that share one from–to date range. Each load method
 * sends its request through call and stores the response in observable state.
 */
package com.galdavio.pos.ui.reports

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.gson.JsonObject
import com.galdavio.pos.data.remote.CashFlowDto
import com.galdavio.pos.data.remote.TdsRegister
import com.galdavio.pos.ui.components.ApiViewModel
import java.time.LocalDate

class ComplianceViewModel : ApiViewModel() {
    private val today: LocalDate = LocalDate.now()

    // Start year of the most recently ended April–March fiscal year, e.g. from June 2025 → 2024.
    val lastFy: Int = if (today.monthValue >= 4) today.year - 1 else today.year - 2
    var fy by mutableIntStateOf(lastFy)
    var gstr9 by mutableStateOf<JsonObject?>(null)

    /**
     * Defaults to 1 April of the fiscal year in progress: June 2025 gives 2025-04-01, and February
     * 2025 gives 2024-04-01.
     */
    var from by mutableStateOf(
        LocalDate.of(if (today.monthValue >= 4) today.year else today.year - 1, 4, 1).toString()
    )
    var to by mutableStateOf(today.toString())
    var tds by mutableStateOf<TdsRegister?>(null)
    var flow by mutableStateOf<CashFlowDto?>(null)

    fun loadGstr9() {
        // On failure it reports the error and clears any earlier GSTR-9 result, so the state never
        // keeps data from a previous request.
        call({ gstr9(fy) }, { setError(it); gstr9 = null }) {
            gstr9 = it.asJsonObject
        }
    }
    fun loadTds() {
        call({ tds194q(from, to) }) { tds = it }
    }
    fun loadFlow() {
        call({ cashFlow(from, to) }) { flow = it }
    }
}
