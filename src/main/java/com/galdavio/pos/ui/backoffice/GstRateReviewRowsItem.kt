/*
 * Renders one lazy-list item of a GST rate review: an intro note and, when there are rows, a
 * keep-price checkbox, a note naming the tax-inclusive items whose price will change, and a button
 * that passes all rows to applyGstRateReview. The class keeps no state of its own. Every mutable
 * value comes from the caller as a Compose state holder, so writes here or in applyGstRateReview
 * recompose this panel. The error line and loading rows appear whether or not there are rows.
 */
package com.galdavio.pos.ui.backoffice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galdavio.pos.data.remote.GstReviewDoneDto
import com.galdavio.pos.data.remote.GstReviewDto
import com.galdavio.pos.data.remote.GstReviewRowDto
import com.galdavio.pos.ui.components.ErrorLine
import com.galdavio.pos.ui.components.LoadingRows
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors

import kotlinx.coroutines.CoroutineScope

/** The GST rate review panel: the intro, keep-price toggle and price-change note, the apply button,
 *  the action error and the loading state. */
internal class GstRateReviewRowsItem(
    private val rows: List<GstReviewRowDto>,
    private val cuts: List<GstReviewRowDto>,
    private val scope: CoroutineScope,
    private val onChanged: () -> Unit,
    private val keepPrice: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val done: SnapshotStateList<GstReviewDoneDto>,
    private val picks: SnapshotStateMap<String, Double>,
    private val data: MutableState<GstReviewDto?>,
    private val loading: MutableState<Boolean>,
) {
    /**
     * An operator extension on LazyItemScope, so it can only be invoked inside a lazy list's item
     * block, where Modifier.weight and the scope's other layout helpers are available.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                "The 12% and 28% rates were removed from 22 September 2025. Most items are now 5% " +
                    "or 18%; aerated drinks, tobacco and pan masala are 40%. The compensation cess " +
                    "ended on 1 February 2026. Choose the new rate for each item.",
                fontSize = 13.sp,
                color = GaldavioColors.TextSecondary,
            )
            // With an empty rows list, the checkbox, note and apply button are all skipped,
            // leaving only the intro, error line and loading indicator.
            if (rows.isNotEmpty()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Writes straight into the shared keepPrice state, which controls the note
                    // below and is read again by applyGstRateReview.
                    Checkbox(checked = keepPrice.value, onCheckedChange = { keepPrice.value = it })
                    Text(
                        "Keep the price before tax the same (lower the price)",
                        fontSize = 14.sp,
                        modifier = Modifier.weight(1f),
                    )
                }
                if (keepPrice.value) {
                    // Names at most five items. For example, seven cuts give "7 items … A, B, C,
                    // D, E and more." and one cut uses the singular "item". A null name becomes an
                    // empty entry in the list.
                    val note = if (cuts.isEmpty()) {
                        "No item's selling price will change."
                    } else {
                        "Selling price will change for ${cuts.size} item${if (cuts.size == 1) "" else "s"} " +
                            "priced with tax included: ${cuts.take(5).joinToString(", ") { it.name ?: "" }}" +
                            if (cuts.size > 5) " and more." else "."
                    }
                    Text(note, fontSize = 12.sp, color = GaldavioColors.TextSecondary)
                }
                // Keyed only on rows, scope and onChanged; the state holders are captured by
                // reference and their current values are read when the button is clicked.
                val applyAll: () -> Unit = remember(rows, scope, onChanged) {
                    { applyGstRateReview(scope, busy, error, done, onChanged, picks, keepPrice, data, loading, rows) }
                }
                Button(
                    onClick = applyAll,
                    enabled = !busy.value,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp),
                ) {
                    Text(if (busy.value) "Applying…" else "Apply selected rates to ${rows.size} items")
                }
            }
            ErrorLine(error.value)
            if (loading.value) LoadingRows()
        }
    }
}
