/*
 * Renders the contents of one bill tab: an icon when the tab is selected, a label, a total badge
 * and, in some cases, a close button. The label prefers the tab's trimmed party name and shortens
 * long names, and it falls back to the tab title when there is no name. The badge appears only
 * when the total passed in is above zero. The close button appears only for an empty tab while
 * other tabs exist, and its click goes through TabCloseAction, which asks the view model to close
 * that tab by id. Selection switches the colours and font weight throughout.
 */
package com.galdavio.pos.ui.billing

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.clickable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galdavio.pos.data.local.dao.TabWithItems
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.util.formatIndianCurrencyDecimal

/**
 * All inputs come from the caller. The total is not computed here, and uiState is read only for
 * the number of open tabs.
 */
internal class TabsRowTabContent(
    private val tabWithItems: TabWithItems,
    private val isSelected: Boolean,
    private val tabTotal: Double,
    private val uiState: BillingUiState,
    private val viewModel: BillingViewModel,
) {
    // Not a function-type subclass: the Compose compiler gives a class's invoke() no composer.
    @Composable
    operator fun invoke() {
        // The 48dp minimum height keeps the tab a usable touch target, and the row can still grow
        // taller.
        Row(
            modifier = Modifier
                .heightIn(min = 48.dp)
                .padding(horizontal = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A name that is null, empty or only whitespace becomes null here, so a party name of
            // "   " falls back to the tab title and shows the person-add icon.
            val partyName = tabWithItems.tab.partyName
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
            // The selected tab leads with a person icon, or a person-add
            // icon when the tab has no party name yet.
            if (isSelected) {
                Icon(
                    imageVector = if (partyName != null)
                        Icons.Filled.Person
                    else
                        Icons.Filled.PersonAdd,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = MaterialTheme.colorScheme.onPrimary,
                )
            }
            // The party name (truncated) replaces the tab title when present.
            val labelText = when {
                // A name longer than 14 characters keeps its first 13 and gains an ellipsis, so a
                // 20-character name displays as 14 characters. A name of exactly 14 characters is
                // shown unchanged.
                partyName != null ->
                    if (partyName.length > 14) partyName.take(13) + "…" else partyName
                else -> tabWithItems.tab.title
            }
            // Only the party name is shortened by hand. A long tab title is limited only by
            // maxLines = 1.
            Text(
                text = labelText,
                color = if (isSelected) MaterialTheme.colorScheme.onPrimary else GaldavioColors.textPrimary,
                fontSize = 14.sp,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                maxLines = 1,
            )

            // A total of 0.0 or below shows no badge at all.
            if (tabTotal > 0) {
                Surface(
                    shape = CircleShape,
                    color = if (isSelected)
                        Color.White.copy(alpha = 0.2f)
                    else GaldavioColors.surfaceVariant,
                ) {
                    // On a selected tab the badge background is translucent white and the text is
                    // plain white, so it stays readable on the primary-coloured tab.
                    TabTotalBadge(tabTotal, isSelected)
                }
            }

            // Close button only for empty tabs while more than one tab is open
            if (uiState.tabs.size > 1 && tabWithItems.items.isEmpty()) {
                // Remembering the action keyed on the view model and the tab keeps one instance
                // across recompositions. A new one is built whenever either key differs from its
                // previous value.
                val closeTab = remember(viewModel, tabWithItems) {
                    TabCloseAction(viewModel, tabWithItems)
                }
                // The 40dp circular box gives a much larger touch target than the 16dp icon, and
                // the clip keeps the ripple circular.
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .clickable(
                            onClickLabel = "Close tab",
                            onClick = closeTab,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // The description always names the tab title, even when the label shows a
                    // party name.
                    Icon(
                        Icons.Filled.Close,
                        contentDescription = "Close ${tabWithItems.tab.title}",
                        modifier = Modifier.size(16.dp),
                        tint = if (isSelected) Color.White.copy(alpha = 0.7f) else GaldavioColors.textTertiary,
                    )
                }
            }
        }
    }
}

/** The bill's total on its tab. */
@Composable
private fun TabTotalBadge(tabTotal: Double, isSelected: Boolean) {
    // Formatting of the amount is left entirely to formatIndianCurrencyDecimal.
    Text(
        formatIndianCurrencyDecimal(tabTotal),
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.dp),
        color = if (isSelected) Color.White else GaldavioColors.textSecondary,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/** Closes an (empty) bill tab. */
internal class TabCloseAction(
    private val viewModel: BillingViewModel,
    private val tabWithItems: TabWithItems,
) : () -> Unit {
    /**
     * The tab is closed by its id. Emptiness is not rechecked here; the caller shows the button
     * only for an empty tab.
     */
    override fun invoke() = viewModel.closeTab(tabWithItems.tab.id)
}
