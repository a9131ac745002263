/*
 * Builds one ItemFormData from the item form's Compose state holders, passes it to the suspending
 * onSave callback, and then handles the returned pair of success flag and optional message. The
 * text fields are parsed to numbers here, so the callback receives typed values instead of raw
 * input. On success a toast is shown and onDismiss closes the form. On failure the message is put
 * into error for the form to display. isSaving is set back to false once onSave returns, before
 * either outcome is handled.
 */
package com.galdavio.pos.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.galdavio.pos.data.remote.ItemFormData
import com.galdavio.pos.data.remote.PackDraft

/**
 * The Save button's save action — collects the form's state into ItemFormData and invokes the parent's
 * `onSave` callback, then either shows a toast and dismisses or shows the error.
 */
class ItemFormSaveAction(
    val custom: SnapshotStateMap<String, String>,
    val editing: Boolean,
    val onSave: suspend (ItemFormData) -> Pair<Boolean, String?>,
    val context: Context,
    val onDismiss: () -> Unit,
    val name: MutableState<String>,
    val barcode: MutableState<String>,
    val sku: MutableState<String>,
    val hsn: MutableState<String>,
    val uom: MutableState<String>,
    val selling: MutableState<String>,
    val mrp: MutableState<String>,
    val cost: MutableState<String>,
    val wholesale: MutableState<String>,
    val stock: MutableState<String>,
    val gst: MutableState<Int>,
    val inclusive: MutableState<Boolean>,
    val categoryId: MutableState<String?>,
    val reorderLevel: MutableState<String>,
    val reorderQty: MutableState<String>,
    val photo: MutableState<ByteArray?>,
    val removePhoto: MutableState<Boolean>,
    val plu: MutableState<String>,
    val salt: MutableState<String>,
    val maker: MutableState<String>,
    val schedule: MutableState<String>,
    val newPacks: MutableState<List<PackDraft>>,
    val showOnline: MutableState<Boolean>,
    val keepStock: MutableState<Boolean>,
    val cessRate: MutableState<String>,
    val cessPerUnit: MutableState<String>,
    val isSaving: MutableState<Boolean>,
    val error: MutableState<String?>
) {
    /**
     * This is a suspend operator, so it must be called from a coroutine.
     */
    suspend operator fun invoke() {
        // Each numeric text field falls back to 0.0 when it is blank or unparsable: selling "12.5"
        // gives 12.5, while "" or "12,5" gives 0.0. gst is already an Int, so 18 becomes 18.0.
        // Only the name is trimmed. Packs are sent only when creating an item; an edit always
        // sends an empty list. toMap copies the custom fields at this moment.
        val form = ItemFormData(
            name = name.value.trim(), barcode = barcode.value, sku = sku.value, hsnCode = hsn.value, uom = uom.value,
            sellingPrice = selling.value.toDoubleOrNull() ?: 0.0,
            mrp = mrp.value.toDoubleOrNull() ?: 0.0,
            costPrice = cost.value.toDoubleOrNull() ?: 0.0,
            wholesaleRate = wholesale.value.toDoubleOrNull() ?: 0.0,
            openingStock = stock.value.toDoubleOrNull() ?: 0.0,
            taxRate = gst.value.toDouble(), isTaxInclusive = inclusive.value, categoryId = categoryId.value,
            reorderLevel = reorderLevel.value.toDoubleOrNull() ?: 0.0,
            reorderQty = reorderQty.value.toDoubleOrNull() ?: 0.0,
            // The photo is only removed when no new one was picked.
            photo = photo.value, removePhoto = removePhoto.value && photo.value == null,
            pluCode = plu.value, salt = salt.value, manufacturer = maker.value, schedule = schedule.value,
            customFields = custom.toMap(),
            packs = if (editing) emptyList() else newPacks.value,
            showOnline = showOnline.value,
            trackInventory = keepStock.value,
            cessRate = cessRate.value.toDoubleOrNull() ?: 0.0,
            cessPerUnit = cessPerUnit.value.toDoubleOrNull() ?: 0.0
        )
        // A message may come back with success as well as with failure.
        val pair = onSave(form)
        val ok = pair.first
        val err = pair.second
        isSaving.value = false
        if (ok) {
            // A success that carries a message shows that message in a long toast. Otherwise a
            // short toast names the item, so creating "Tea" shows "Created Tea". The toast uses
            // the untrimmed name.value.
            Toast.makeText(
                context, err ?: (if (editing) "Saved ${name.value}" else "Created ${name.value}"),
                if (err == null) Toast.LENGTH_SHORT else Toast.LENGTH_LONG
            ).show()
            // The form is dismissed only on success, after the toast is shown.
            onDismiss()
        } else {
            // On failure the form stays open and shows the returned message, or a generic fallback
            // when there is none.
            error.value = err ?: "Could not save the item."
        }
    }
}
