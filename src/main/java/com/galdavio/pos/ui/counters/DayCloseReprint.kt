package com.galdavio.pos.ui.counters

import androidx.compose.runtime.MutableState
import com.galdavio.pos.data.remote.ZReportResponse

/**
 * Fetches the Z report for [id] and, when one comes back, stores it in
 * [reprintState].
 */
suspend fun loadDayCloseReprint(
    viewModel: DayCloseViewModel,
    id: String,
    reprintState: MutableState<ZReportResponse?>,
) {
    // A null result leaves the previous reprint in place rather than clearing it.
    viewModel.fetchZReport(id)?.let { reprintState.value = it }
}
