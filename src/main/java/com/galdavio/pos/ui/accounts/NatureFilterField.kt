/*
 * Shows a "Kind" filter over the NATURES options, reading and writing the selection through the
 * caller's natureState.
 */
package com.galdavio.pos.ui.accounts

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.galdavio.pos.ui.components.SelectField

@Composable
internal fun NatureFilterField(natureState: MutableState<String>, modifier: Modifier) {
    SelectField("Kind", NATURES, natureState.value, { natureState.value = it }, modifier)
}
