/*
 * Renders one filter chip per shop category in a flow row, and each tap edits the featured
 * category ids held in the shared mutable state.
 */
package com.galdavio.pos.ui.online

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.galdavio.pos.data.remote.ShopCategoryDto

@OptIn(ExperimentalLayoutApi::class)
internal class CategoryChipsContent(
    private val cats: List<ShopCategoryDto>,
    private val featured: MutableState<List<String>>
) {
    @Composable
    operator fun invoke(flowRow: FlowRowScope) {
        cats.forEach { c ->
            val sel = c.id in featured.value
            // With eight ids already featured, tapping a ninth adds it at position nine and
            // take(8) cuts it off, so the list stays the same.
            FilterChip(
                selected = sel,
                // Toggles the category; at most 8 categories can be featured.
                onClick = { featured.value = if (c.id in featured.value) featured.value - c.id else (featured.value + c.id).take(8) },
                label = { Text(c.name) }
            )
        }
    }
}
