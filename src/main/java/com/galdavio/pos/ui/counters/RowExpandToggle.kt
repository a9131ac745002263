/*
 * Flips a row's expansion through a shared id, so at most one row is expanded at a time.
 */
package com.galdavio.pos.ui.counters

import androidx.compose.runtime.MutableState
import com.galdavio.pos.data.remote.CounterReviewRowDto

/** Toggles one row's own expanded/collapsed state on tap. */
private class RowExpandToggle(
    private val row: CounterReviewRowDto,
    private val expandedId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Tapping the expanded row clears the id, and tapping any other row replaces it.
        expandedId.value = if (expandedId.value == row.id) null else row.id
    }
}
