/*
 * A row-click handler that clears the view model's messages and then stores the chosen shift in
 * cashDropFor, which opens its cash-drop entry.
 */
package com.galdavio.pos.ui.counters

import androidx.compose.runtime.MutableState
import com.galdavio.pos.data.remote.ReviewShiftDto

/** Row action: open this row's cash-drop entry. */
private class CashDropSelected(
    private val viewModel: CountersReviewViewModel,
    private val cashDropFor: MutableState<ReviewShiftDto?>,
) : (ReviewShiftDto) -> Unit {
    override fun invoke(it: ReviewShiftDto) {
        viewModel.clearMessages()
        cashDropFor.value = it
    }
}
