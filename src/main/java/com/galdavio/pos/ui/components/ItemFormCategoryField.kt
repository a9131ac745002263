package com.galdavio.pos.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/**
 * Category picker with a "None" entry first; typing a new name stores it as the new-category draft.
 */
internal fun categoryField(
    availableCategories: List<Pair<String, String>>,
    categoryIdDelegate: MutableState<String?>,
    newCategoryDraftDelegate: MutableState<String>,
): @Composable (Modifier) -> Unit = { modifier ->
    SelectField(
        "Category",
        listOf(SelectOption(null, "None")) +
            availableCategories.map { (id, name) -> SelectOption(id, name) },
        categoryIdDelegate.value,
        { v -> categoryIdDelegate.value = v },
        modifier,
        "None",
        { typed -> newCategoryDraftDelegate.value = typed },
        "New category",
    )
}
