package com.galdavio.pos.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/** Unit picker: each UOM code, labelled with its long name where one is known. */
internal fun uomField(uomDelegate: MutableState<String>): @Composable (Modifier) -> Unit = { modifier ->
    SelectField(
        "Unit",
        UOM_OPTIONS.map { SelectOption(it, it, UOM_NAMES[it].orEmpty()) },
        uomDelegate.value,
        { v -> uomDelegate.value = v },
        modifier,
    )
}
