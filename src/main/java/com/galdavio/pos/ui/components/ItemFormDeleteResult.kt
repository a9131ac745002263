package com.galdavio.pos.ui.components

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.galdavio.pos.data.local.entities.ProductCacheEntity

/** Runs the delete op, then closes the dialog on success or shows the error on failure. */
internal suspend fun itemFormDeleteResult(
    onDelete: suspend () -> Pair<Boolean, String?>,
    context: Context,
    existing: ProductCacheEntity?,
    onDismiss: () -> Unit,
    error: MutableState<String?>,
) {
    val (ok, message) = onDelete()
    if (ok) {
        // If existing is null, string templating shows "Deleted null".
        Toast.makeText(context, "Deleted ${existing?.name}", Toast.LENGTH_SHORT).show()
        onDismiss()
    } else {
        // A null message falls back to a fixed text, so failure always sets a non-null error.
        error.value = message ?: "Could not delete the item."
    }
}
