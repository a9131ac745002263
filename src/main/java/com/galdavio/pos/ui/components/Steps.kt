/*
 * Draws a multi-step wizard's progress strip and its navigation buttons. StepBar shows one segment
 * per title, with segments lit up to the current index `at`, and a caption naming the current and
 * next step. StepActions chooses Back or Cancel and Next or Save from the same position. Both
 * report moves only through onGo with a target index, so the caller holds the current step and
 * must pass the same `at` to both.
 */
package com.galdavio.pos.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors

@Composable
fun StepBar(titles: List<String>, at: Int, onGo: (Int) -> Unit, bad: Int? = null) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            titles.forEachIndexed { i, t ->
                val bright = i <= at
                // The `bad` index wins over the lit state, so a flagged step is red even when it
                // lies ahead of `at`.
                val color = if (bad != null && bad == i) GaldavioColors.dangerRed
                            else if (bright) GaldavioColors.primaryBlue else GaldavioColors.border
                // The tap target is the whole 28dp-tall box, not just the 4dp line, and any
                // segment, including later ones, calls onGo with its index.
                Box(Modifier.weight(1f).height(28.dp).clickable { onGo(i) }
                    .semantics { contentDescription = "Step ${i + 1}: $t" },
                    contentAlignment = Alignment.Center) {
                    Box(Modifier.fillMaxWidth().height(4.dp).background(color, CircleShape))
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Step ${at + 1} of ${titles.size} · ", color = GaldavioColors.textSecondary, fontSize = 12.sp)
            // `at` must lie within the bounds of titles, or this lookup throws.
            Text(titles[at],
                 color = if (bad != null && bad == at) GaldavioColors.dangerRed else GaldavioColors.textPrimary,
                 fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            // On the last step there is no next title, so the preview is left out.
            if (at < titles.size - 1) Text("   Next: ${titles[at + 1]}", color = GaldavioColors.textTertiary, fontSize = 12.sp, maxLines = 1)
        }
    }
}

@Composable
fun StepActions(at: Int, count: Int, onGo: (Int) -> Unit, onCancel: () -> Unit,
                onSave: () -> Unit, saveLabel: String = "Save", saveEnabled: Boolean = true) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // On the first step the left button cancels the wizard instead of going back.
        TextButton(onClick = { if (at > 0) onGo(at - 1) else onCancel() }) { Text(if (at > 0) "Back" else "Cancel") }
        Spacer(Modifier.weight(1f))
        // When at equals count - 1, Save replaces Next, and saveEnabled only affects Save.
        if (at < count - 1) Button(onClick = { onGo(at + 1) }) { Text("Next") }
        else Button(onClick = onSave, enabled = saveEnabled) { Text(saveLabel) }
    }
}
