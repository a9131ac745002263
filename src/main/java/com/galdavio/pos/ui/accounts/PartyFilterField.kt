/*
 * Shows a "Customers and suppliers" filter over the PARTY_FILTER options, with the caller's
 * partiesState supplying the current value and receiving each new choice.
 */
package com.galdavio.pos.ui.accounts

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.galdavio.pos.ui.components.SelectField

@Composable
internal fun PartyFilterField(partiesState: MutableState<String>, modifier: Modifier) {
    SelectField("Customers and suppliers", PARTY_FILTER, partiesState.value, { it: String -> partiesState.value = it }, modifier)
}
