package com.galdavio.pos.ui.counters

import androidx.compose.runtime.MutableState
import com.galdavio.pos.data.remote.ZReportResponse

/** Coroutine body of [ReprintRequest]: fetches the z-report and stores it when one is returned. */
internal suspend fun reprintFetch(
    viewModel: CountersReviewViewModel,
    id: String,
    reprint: MutableState<ZReportResponse?>,
) {
    // A null result leaves the reprint state unchanged, so nothing opens.
    viewModel.fetchZReport(id)?.let { reprint.value = it }
}
