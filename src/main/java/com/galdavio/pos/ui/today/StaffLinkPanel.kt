/*
 * Turns today's staff counts from the TodayDto into one tappable row. Tapping the row asks the
 * caller to open the staff place.
 */
package com.galdavio.pos.ui.today

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Badge
import androidx.compose.runtime.Composable
import com.galdavio.pos.data.remote.TodayDto
import com.galdavio.pos.ui.theme.GaldavioColors

@Composable
internal fun ColumnScope.StaffLinkPanel(dto: TodayDto, onOpen: (TodayPlace) -> Unit) {
    LinkRow(
        icon = Icons.Filled.Badge,
        accent = GaldavioColors.primaryBlue,
        title = "${dto.staff.present} of ${dto.staff.total} in today",
        detail =
            if (dto.staff.marked < dto.staff.total) {
                "${dto.staff.total - dto.staff.marked} not marked yet"
            } else {
                "Everyone is marked"
            },
        onClick = { onOpen(TodayPlace.STAFF) },
    )
}
