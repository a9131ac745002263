/*
 * Draws the content of a print button inside a row: an 18 dp print icon, a 6 dp gap, then a
 * semibold label that reads "Printing…" while the given state is true.
 */
package com.galdavio.pos.ui.billing

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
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

/**
 * Takes a State rather than a plain Boolean, so reading .value here ties this label's
 * recomposition to that state.
 */
@Composable
private fun RowScope.PrintButtonLabel(isPrinting: State<Boolean>) {
    // The null content description makes the icon decorative, leaving the label text to name the
    // action.
    Icon(
        imageVector = Icons.Filled.Print,
        contentDescription = null,
        modifier = Modifier.size(18.dp)
    )
    Spacer(Modifier.width(6.dp))
    Text(
        text = if (isPrinting.value) "Printing…" else "Print",
        fontWeight = FontWeight.SemiBold
    )
}
