/*
 * Renders a dark, rounded card that tells the user a scanned code matched no item. It offers an
 * add button and a close icon, which only pass taps on to the caller's callbacks. The card keeps
 * no state, so the caller decides when it shows or hides.
 */
package com.galdavio.pos.ui.scanner

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors

/**
 * Card shown when a scanned code has no matching item. [onAdd] is invoked by the add button;
 * [onDismiss] by the close button.
 */
@Composable
fun UnknownBarcodeBanner(
    code: String,
    onAdd: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    val shape = RoundedCornerShape(12.dp)
    // Padding comes before widthIn, so the 16 dp side margins are kept and the 560 dp cap limits
    // only the card inside them.
    Surface(
        modifier = modifier.padding(horizontal = 16.dp).widthIn(max = 560.dp),
        shape = shape,
        color = GaldavioColors.primaryBlack,
        shadowElevation = 6.dp
    ) {
        Row(
            modifier = Modifier.padding(start = 16.dp, end = 4.dp, top = 4.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the message whatever width the two buttons leave, so a long code is
            // held to two lines instead of pushing the buttons off the card.
            Text(
                text = "No item with barcode $code",
                color = GaldavioColors.background,
                fontSize = 14.sp,
                maxLines = 2,
                modifier = Modifier.weight(1f)
            )
            TextButton(onClick = onAdd) { Text("Add item") }
            IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, contentDescription = "Dismiss") }
        }
    }
}
