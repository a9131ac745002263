package com.galdavio.pos.ui.counters

import androidx.compose.runtime.MutableState
import com.galdavio.pos.data.remote.ZReportResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Row action: fetch the z-report for the given shift id on [scope] and open it for reprint. */
private class ReprintRequest(
    private val scope: CoroutineScope,
    private val viewModel: CountersReviewViewModel,
    private val reprint: MutableState<ZReportResponse?>,
) : (String) -> Unit {
    override fun invoke(id: String) {
        // Returns at once. The fetch runs on scope and ends if scope is cancelled, so the report
        // may never appear.
        scope.launch { reprintFetch(viewModel, id, reprint) }
    }
}
