/*
 * A row-click handler that clears the view model's messages and then stores the chosen shift in
 * chargeFor, which opens its charge-to-cashier dialog.
 */
package com.galdavio.pos.ui.counters

import androidx.compose.runtime.MutableState
import com.galdavio.pos.data.remote.ReviewShiftDto

/** Row action: open this row's charge-to-cashier dialog. */
private class ChargeSelected(
    private val viewModel: CountersReviewViewModel,
    private val chargeFor: MutableState<ReviewShiftDto?>,
) : (ReviewShiftDto) -> Unit {
    override fun invoke(it: ReviewShiftDto) {
        viewModel.clearMessages()
        chargeFor.value = it
    }
}
