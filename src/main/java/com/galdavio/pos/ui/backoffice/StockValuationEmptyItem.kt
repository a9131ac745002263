/*
 * Shows the placeholder for an empty stock valuation list: loading rows while a load runs,
 * otherwise an empty hint only if no error is set.
 */
package com.galdavio.pos.ui.backoffice

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.galdavio.pos.ui.components.EmptyHint
import com.galdavio.pos.ui.components.LoadingRows

@Composable
internal fun LazyItemScope.StockValuationEmptyItem(loading: MutableState<Boolean>, error: MutableState<String?>) {
    if (loading.value) {
        LoadingRows()
    } else if (error.value == null) {
        EmptyHint(
            "No stock",
            "Nothing to show.",
        )
    }
}
