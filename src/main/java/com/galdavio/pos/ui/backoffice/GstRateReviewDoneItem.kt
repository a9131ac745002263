/*
 * Renders one entry of the applied-changes list as a row, reading the entry by index from the
 * shared snapshot list.
 */
package com.galdavio.pos.ui.backoffice

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.galdavio.pos.data.remote.GstReviewDoneDto
import com.galdavio.pos.ui.components.ListRow
import com.galdavio.pos.util.formatIndianCurrencyDecimal

/** One applied change: name, old → new rate and selling price. */
@Composable
internal fun LazyItemScope.DoneItem(i: Int, done: SnapshotStateList<GstReviewDoneDto>) {
    val d = done[i]
    // Missing rates or price show as 0.0, and the empty click handler leaves the row inert.
    ListRow(title = d.name.orEmpty(), subtitle = "${rateText(d.from ?: 0.0)}% \u2192 ${rateText(d.to ?: 0.0)}%", trailing = formatIndianCurrencyDecimal(d.sellingPrice ?: 0.0), onClick = {})
}
