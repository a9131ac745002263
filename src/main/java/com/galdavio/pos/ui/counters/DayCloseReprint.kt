package com.galdavio.pos.ui.counters

import com.galdavio.pos.data.remote.ZReportResponse

/**
 * Fetches the Z report for [id] and, when one comes back, hands it to
 * [onReport].
 */
suspend fun reprintZReport(
    viewModel: DayCloseViewModel,
    id: String,
    onReport: (ZReportResponse) -> Unit,
) {
    // A null result leaves the previous reprint in place rather than clearing it.
    viewModel.fetchZReport(id)?.let(onReport)
}
