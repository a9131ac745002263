package com.galdavio.pos.ui.backoffice

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier

import com.galdavio.pos.data.remote.GstReviewRowDto
import com.galdavio.pos.ui.components.SelectField
import com.galdavio.pos.ui.components.SelectOption

/** Rate picker for one row; the chosen rate is stored in [picks] under the row id. */
@Composable
internal fun RatePicker(m: Modifier, rates: List<Double>, r: GstReviewRowDto, picks: SnapshotStateMap<String, Double?>) {
    // Each rate is offered with a percent sign after its rateText form.
    SelectField(label = "New rate", options = rates.map {
        SelectOption(it, "${rateText(it)}%")
    }, value = rateOf(picks,
        r), onChange = remember(r) {
        { picks[r.id] = it }
    }, modifier = m)
}
