package com.galdavio.pos.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/** MRP input bound to [mrpDelegate]. */
internal fun mrpField(mrpDelegate: MutableState<String>): @Composable (Modifier) -> Unit = { modifier ->
    FormField("MRP", mrpDelegate.value, modifier, true, { v -> mrpDelegate.value = v })
}
