/*
 * Adds one help-and-feedback entry to a column of menu items. Tapping it does not navigate by
 * itself: it passes MoreSubScreen.HELP to the caller's onNavigateToSubScreen callback.
 */
package com.galdavio.pos.ui.more

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.runtime.Composable

import com.galdavio.pos.ui.theme.GaldavioColors

@Composable
public fun ColumnScope.HelpMenuItemSection(onNavigateToSubScreen: (MoreSubScreen) -> Unit) {
    MoreMenuItem(
        "Help & feedback",
        "Ask, report a problem, suggest an idea",
        Icons.Default.SupportAgent,
        GaldavioColors.iconTile,
        GaldavioColors.primaryBlue,
        onClick = { onNavigateToSubScreen(MoreSubScreen.HELP) }
    )
}
