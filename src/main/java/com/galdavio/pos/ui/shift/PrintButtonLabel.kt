/*
 * Renders the Print button's content inside the caller's Row, and reading isPrinting here makes
 * the label switch text whenever that state flips.
 */
package com.galdavio.pos.ui.shift

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.galdavio.pos.ui.i18n.Text

// The Print button's label — print icon plus "Printing..." while in flight, else "Print".
@Composable
fun RowScope.PrintButtonLabel(isPrinting: State<Boolean>) {
    Icon(
        imageVector = Icons.Default.Print,
        contentDescription = null,
        modifier = Modifier.size(16.dp)
    )
    Spacer(Modifier.width(4.dp))
    // Reading isPrinting.value during composition subscribes this label to the state, so each
    // change recomposes it; maxLines = 1 keeps the longer in-flight text on a single line inside
    // the button.
    Text(
        if (isPrinting.value) "Printing..." else "Print",
        fontWeight = FontWeight.Bold,
        maxLines = 1
    )
}
