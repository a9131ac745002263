package com.galdavio.pos.ui.backoffice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors

/** A caption above two values shown side by side. */
@Composable
private fun Summary(caption: String, left: String, right: String) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(caption, color = GaldavioColors.textSecondary, fontSize = 13.sp)
        // The two values share a row while they fit; once the width runs out, FlowRow moves the
        // second value onto a new line instead of squeezing it.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Text(
                left,
                color = GaldavioColors.textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                right,
                color = GaldavioColors.textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * Muted, centred message for a state with nothing to show.
 */
@Composable
private fun Empty(message: String) {
    // Filling the width centres the message across the whole available space, not its own size;
    // the vertical padding gives the empty state height.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 48.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            message,
            color = GaldavioColors.textSecondary,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
        )
    }
}
