/*
 * A row-click handler that clears the view model's messages and then stores the chosen shift in
 * closeFor, which opens its close-shift dialog.
 */
package com.galdavio.pos.ui.counters

import androidx.compose.runtime.MutableState
import com.galdavio.pos.data.remote.ReviewShiftDto

/** Row action: open this row's close-shift dialog. */
private class CloseSelected(
    private val viewModel: CountersReviewViewModel,
    private val closeFor: MutableState<ReviewShiftDto?>,
) : (ReviewShiftDto) -> Unit {
    override fun invoke(it: ReviewShiftDto) {
        viewModel.clearMessages()
        closeFor.value = it
    }
}
