/*
 * Renders a "Group" filter as a SelectField over the caller's options, tied to a MutableState the
 * caller owns.
 */
package com.galdavio.pos.ui.accounts

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.galdavio.pos.ui.components.SelectField
import com.galdavio.pos.ui.components.SelectOption

@Composable
internal fun GroupFilterField(groupOptions: List<SelectOption<String>>, groupIdState: MutableState<String>, modifier: Modifier) {
    // The lambda writes each chosen group id back into groupIdState.
    SelectField("Group", groupOptions, groupIdState.value, { groupIdState.value = it }, modifier)
}
