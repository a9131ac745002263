/*
 * Shows an empty hint when the stock list for the chosen date and search has no rows, and nothing
 * while loading.
 */
package com.galdavio.pos.ui.backoffice

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.galdavio.pos.ui.components.EmptyHint

@Composable
internal fun LazyItemScope.StockValuationNoResultsItem(loading: MutableState<Boolean>, find: MutableState<String>) {
    if (!loading.value) {
        EmptyHint(
            if (find.value.isNotBlank()) {
                "No items match"
            } else {
                "No stock"
            },
            if (find.value.isNotBlank()) {
                "Nothing in stock on this date matches your search."
            } else {
                "No items in stock on this date."
            },
        )
    }
}
