package com.galdavio.pos.ui.i18n

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/** The close (×) icon of a card or dialog header; [description] is read out in the app's language. */
@Composable
fun DismissIcon(description: String) {
    Icon(Icons.Default.Close, contentDescription = Lang.tr(description))
}
