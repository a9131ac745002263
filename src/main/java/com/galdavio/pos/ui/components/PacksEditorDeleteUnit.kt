/*
 * Deletes a pack unit on the server and drops it from the stored pack list only when the server
 * reports success. A thrown error or an unsuccessful status shows a short toast instead, with busy
 * set around the call.
 */
package com.galdavio.pos.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.galdavio.pos.data.local.entities.ItemUnit
import com.galdavio.pos.data.local.entities.ProductCacheEntity
import com.galdavio.pos.data.remote.ApiClient

internal suspend fun packsEditorDeleteUnit(
    unit: ItemUnit,
    context: Context,
    busy: MutableState<Boolean>,
    packs: MutableState<List<ItemUnit>>,
    item: ProductCacheEntity,
) {
    busy.value = true
    val ok = runCatching { ApiClient.growth().deleteUnit(unit.id) }.getOrNull()?.isSuccessful == true
    // List minus removes only the first element equal to unit.
    if (ok) saveLocal(context, item, packs, packs.value - unit)
    else Toast.makeText(context, "Couldn't remove the pack (no connection?)", Toast.LENGTH_SHORT).show()
    busy.value = false
}
