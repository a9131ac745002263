package com.galdavio.pos.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/** Wholesale rate input bound to [wholesaleDelegate]. */
internal fun wholesaleField(wholesaleDelegate: MutableState<String>): @Composable (Modifier) -> Unit = { modifier ->
    FormField("Wholesale rate", wholesaleDelegate.value, modifier, true, { v -> wholesaleDelegate.value = v })
}
