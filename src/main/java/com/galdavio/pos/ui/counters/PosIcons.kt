package com.galdavio.pos.ui.counters

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The icons the counters page draws. */
object PosIcons {
    val Logout: ImageVector get() = Icons.AutoMirrored.Filled.Logout
    val Refresh: ImageVector get() = Icons.Filled.Refresh
}

/** An icon of [size] in [tint]; a null [contentDescription] leaves it to the text beside it. */
@Composable
fun PosIcon(
    icon: ImageVector,
    contentDescription: String?,
    size: Dp = 20.dp,
    tint: Color = LocalContentColor.current,
) {
    Icon(icon, contentDescription, Modifier.size(size), tint)
}
