package com.galdavio.pos.ui.today

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import com.galdavio.pos.data.remote.AccountsSummaryDto
import com.galdavio.pos.data.remote.TodayDto
import com.galdavio.pos.ui.components.LoadingRows
import com.galdavio.pos.ui.components.SectionHeader
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors

/**
 * Left pane content of `TodayScreen`: the header card, the attention section, the
 * checklist, quick actions, and the collapsible money / charts / month sections.
 *
 * Renders the left pane's column in this order: the header card, the attention section when
 * Today isn't wide, the checklist, quick actions, then the optional money, charts and month
 * sections.
 **/
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ColumnScope.TodayLeftPaneContent(
    d: TodayDto?,
    wideToday: Boolean,
    attentionSection: @Composable ColumnScope.(TodayDto) -> Unit,
    checklistSection: @Composable () -> Unit,
    allowed: (TodayAction) -> Boolean,
    moneySection: @Composable () -> Unit,
    chartsSection: @Composable () -> Unit,
    monthSection: @Composable () -> Unit,
    errorState: MutableState<String?>,
    onOpen: (TodayPlace) -> Unit,
    booksState: MutableState<AccountsSummaryDto?>,
    actionsState: MutableState<List<TodayAction>>,
    editingState: MutableState<Boolean>,
    onAction: (TodayAction) -> Unit,
    moreOpenState: MutableState<Boolean>,
) {
    when {
        // Placeholder rows while loading; nothing when loading failed.
        d == null -> {
            // With d still null and an error set, nothing is drawn here at all.
            if (errorState.value == null) {
                LoadingRows(count = 4)
            }
        }
        else -> {
            Surface(
                color = GaldavioColors.surface,
                shape = RoundedCornerShape(12.dp),
                border = BorderStroke(1.dp, GaldavioColors.border),
                modifier = Modifier.fillMaxWidth(),
            ) {
                LeftPaneContent(d, onOpen, booksState)
            }
            // On wide Today the attention section isn't shown here.
            if (!wideToday) {
                attentionSection(d)
            }
        }
    }
    // The checklist is composed in every state, including while d is null or failed.
    checklistSection()
    // Quick actions the user is allowed to run. The header row (title + Edit) and
    // the grid show when any action is shown or could be added.
    val shown = actionsState.value.filter { a -> allowed(a) }
    // An empty shown list still shows the header and the empty grid when some action could
    // be allowed, so Edit stays reachable for adding actions.
    if (!shown.isEmpty() || TodayAction.entries.any { a -> allowed(a) }) {
        // Header row: section title plus the Edit toggle.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            SectionHeader("Quick actions", Modifier.weight(1f))
            // Edit only switches editing on; nothing here switches it off.
            TextButton(onClick = { editingState.value = true }) { Text("Edit") }
        }
        // Six columns on medium widths, three otherwise.
        val screenWidthDp = LocalConfiguration.current.screenWidthDp
        // 600 <= width < 840 gives 6 columns. For example, 599 gives 3, 600 and 839 give
        // 6, and 840 gives 3.
        val columns = if (600 <= screenWidthDp && screenWidthDp < 840) 6 else 3
        FlowRow(
            maxItemsInEachRow = columns,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            modifier = Modifier.fillMaxWidth(),
        ) {
            TodayLeftPaneActions(shown, columns, onAction)
        }
    }
    // When Today isn't wide: a toggle that reveals the money, charts and month sections.
    if (!wideToday && d != null) {
        // The 48dp minimum height keeps the toggle at the Material minimum touch target.
        // Each click flips moreOpenState.
        TextButton(
            onClick = { moreOpenState.value = !moreOpenState.value },
            modifier = Modifier.heightIn(min = 48.dp),
        ) {
            TodayLeftPaneMoreToggle(moreOpenState)
        }
        // The three sections are composed only while open, always in the order money,
        // charts, month. Closing the toggle removes them from composition.
        if (moreOpenState.value) {
            moneySection()
            chartsSection()
            monthSection()
        }
    }
}
