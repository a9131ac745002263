package com.galdavio.pos.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.ui.components.Panel
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors

// Collapsible panel: tapping the header row toggles whether the content is shown.
@Composable
private fun Section(
    title: String,
    subtitle: String,
    startOpen: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    // startOpen is read only on first composition; later changes to it are ignored, and plain
    // remember loses the open state when this leaves composition or on configuration change.
    val open = remember { mutableStateOf(startOpen) }
    Panel {
        Row(
            modifier = Modifier.fillMaxWidth().clickable { open.value = !open.value },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text the leftover width, keeping the icon at the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(title, color = GaldavioColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text(subtitle, color = GaldavioColors.textSecondary, fontSize = 12.sp)
            }
            // The whole row handles the tap, so accessibility services skip this icon.
            Icon(if (open.value) Icons.Default.ExpandLess else Icons.Default.ExpandMore, contentDescription = null)
        }
        // While closed, content is not composed at all, so any state it remembers is dropped and
        // starts fresh on each reopen.
        if (open.value) {
            Column(
                modifier = Modifier.padding(top = 6.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                content = content,
            )
        }
    }
}
