/*
 * Creates a product pack unit on the server from the editor's text fields. If the server returns a
 * unit with an id, it adds that unit to the stored pack list and closes the add form. The busy
 * flag is raised before the request and lowered after either outcome. A failure leaves the form
 * open and shows a long toast.
 */
package com.galdavio.pos.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.galdavio.pos.data.local.entities.ItemUnit
import com.galdavio.pos.data.local.entities.ProductCacheEntity
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.ProductUnitDto

internal suspend fun packsEditorAddUnit(
    context: Context,
    busy: MutableState<Boolean>,
    item: ProductCacheEntity,
    name: MutableState<String>,
    factor: MutableState<String>,
    code: MutableState<String>,
    price: MutableState<String>,
    packs: MutableState<List<ItemUnit>>,
    adding: MutableState<Boolean>,
) {
    busy.value = true
    // A blank price is sent as "0", while the factor text is sent unchanged and untrimmed.
    val body = ProductUnitDto(
        productId = item.id, name = name.value.trim(), factor = factor.value,
        barcode = code.value.trim(), sellingPrice = price.value.ifBlank { "0" },
    )
    // Show the server's error text when there is one, else a generic message.
    val resp = runCatching { ApiClient.growth().createUnit(body) }.getOrNull()
    val made = resp?.body()
    if (resp == null || !resp.isSuccessful || made?.id == null) {
        val reason = resp?.errorBody()?.string()?.take(160) ?: "Couldn't add the pack (no connection?)."
        Toast.makeText(context, reason, Toast.LENGTH_LONG).show()
    } else {
        // Numbers that fail to parse fall back: the factor to 1.0 and each price to 0.0, so a
        // factor of "abc" becomes 1.0.
        val unit = ItemUnit(
            made.id, made.name, made.factor.toDoubleOrNull() ?: 1.0,
            made.barcode, made.sellingPrice.toDoubleOrNull() ?: 0.0,
            made.wholesalePrice.toDoubleOrNull() ?: 0.0,
        )
        saveLocal(context, item, packs, packs.value + unit)
        adding.value = false
    }
    busy.value = false
}
