package com.galdavio.pos.ui.today

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.galdavio.pos.ui.components.StatusTone
import kotlin.Pair

/** One row in the Today work-queue preview. */
internal data class Attention(
    val icon: ImageVector,
    val tint: Color,
    val title: String,
    val detail: String?,
    val place: TodayPlace,
    /** Optional inline chip (label, tone). */
    val chip: Pair<String, StatusTone>? = null,
)
