package com.galdavio.pos.ui.more

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

import com.galdavio.pos.ui.theme.GaldavioColors

/** One tile: what it opens and how it reads. */
class MoreRow(
    val screen: MoreSubScreen,
    val title: String,
    val subtitle: String,
    val icon: ImageVector,
    /** "3 new", "2 drafts", null when there is nothing worth saying. */
    val badge: String? = null,
    val badgeColor: Color = GaldavioColors.primaryBlue,
)
