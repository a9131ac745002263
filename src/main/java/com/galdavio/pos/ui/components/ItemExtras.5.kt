package com.galdavio.pos.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.galdavio.pos.data.local.entities.ProductCacheEntity
import com.galdavio.pos.data.remote.ApiService
import com.galdavio.pos.data.remote.ModifierGroupDto
import com.galdavio.pos.data.remote.problem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Loads the modifier groups for the choices dialog. If the server can't be
 * reached, the error is shown and the list is cleared.
 */
private suspend fun reloadGroups(
    api: ApiService,
    error: MutableState<String>,
    groups: MutableState<List<ModifierGroupDto>>,
) {
    groups.value = try {
        // A missing body, as on a non-success response, gives an empty list without setting the
        // error.
        api.getModifierGroups().body().orEmpty()
    } catch (e: Exception) {
        error.value = "Can't reach the server."
        emptyList()
    }
}

/**
 * Adds the item to a modifier group, or removes it from one, then reloads the
 * groups and refreshes the local catalog.
 */
private fun toggleGroup(
    scope: CoroutineScope,
    item: ProductCacheEntity,
    api: ApiService,
    context: Context,
    error: MutableState<String>,
    groups: MutableState<List<ModifierGroupDto>>,
    g: ModifierGroupDto,
    on: Boolean,
): Job = scope.launch {
    val ids = if (on) g.productIds + item.id else g.productIds - item.id
    // The full id list is sent, so it replaces the group's membership; distinct keeps the item
    // from being listed twice when it is already there.
    val res = api.updateModifierGroup(g.id, mapOf("product_ids" to ids.distinct()))
    if (!res.isSuccessful) {
        // After a failed update, the groups and the catalog are left as they were.
        error.value = problem(res)
        return@launch
    }
    reloadGroups(api, error, groups)
    refreshCatalog(context)
}
