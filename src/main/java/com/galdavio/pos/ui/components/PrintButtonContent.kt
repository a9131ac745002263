/*
 * Lays out the inside of the print button: a 16 dp print icon, a 6 dp gap, and bold text stating
 * how many labels will print. The RowScope receiver makes it fit inline inside a Button's content
 * row.
 */
package com.galdavio.pos.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.ui.i18n.Text

@Composable
internal fun RowScope.PrintButtonContent(copies: Int) {
    // The icon has no content description because the text beside it already names the action, so
    // accessibility services announce the action only once.
    Icon(
        imageVector = Icons.Default.Print,
        contentDescription = null,
        modifier = Modifier.size(16.dp)
    )
    Spacer(Modifier.width(6.dp))
    Text(
        "Print $copies Labels",
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold
    )
}
