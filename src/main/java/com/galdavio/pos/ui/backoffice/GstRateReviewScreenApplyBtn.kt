/*
 * Draws an outlined Apply button that sends one review row through applyGstRates, passing the
 * shared busy, error, done, picks, keepPrice, data and loading state for that function to update.
 * The button is disabled while busy is true, so a second apply cannot start during one in flight.
 */
package com.galdavio.pos.ui.backoffice

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.galdavio.pos.data.remote.GstReviewDoneDto
import com.galdavio.pos.data.remote.GstReviewDto
import com.galdavio.pos.data.remote.GstReviewRowDto

import kotlinx.coroutines.CoroutineScope

/** Per-row Apply button: applies the picked rate to this single row. */
@Composable
internal fun ApplyButton(m: Modifier, scope: CoroutineScope, onChanged: () -> Unit, r: GstReviewRowDto, busy: MutableState<Boolean>, error: MutableState<String?>, done: SnapshotStateList<GstReviewDoneDto>, picks: SnapshotStateMap<String, Double?>, keepPrice: MutableState<Boolean>, data: MutableState<GstReviewDto?>, loading: MutableState<Boolean>) {
    // The click lambda is rebuilt only when scope, onChanged or r changes.
    OutlinedButton(onClick = remember(scope, onChanged, r) {
        {
            // Wrapping r in a one-element list applies just this row.
            applyGstRates(scope, busy, error, done, onChanged, picks, keepPrice, data, loading, listOf(r))
        }
    }, modifier = m, enabled = !busy.value, shape = RoundedCornerShape(8.dp)) {
        Text("Apply")
    }
}
