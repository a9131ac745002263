/*
 * Shows a caller-owned string in a single-line "Search" field and stores every edit unchanged,
 * including blank text.
 */
package com.galdavio.pos.ui.backoffice

import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier

internal class StockValuationSearchField(private val find: MutableState<String>) {
    /**
     * Reading find through the delegate subscribes this composable, so it recomposes whenever
     * another holder updates the shared state.
     */
    @Composable operator fun invoke(m: Modifier) { val v by find; OutlinedTextField(v, { find.value = it }, m, label = { Text("Search") }, singleLine = true) }
}
