package com.galdavio.pos.ui.components

import androidx.compose.runtime.MutableState
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.CategoryDto

/**
 * The Add button's save action — sends the typed name to the server to create the
 * category, then hands the new id/name back via [onCreated] so the picker can select it.
 * [saving]/[error] drive the Add button's state and a message under the field if the
 * request fails.
 */
class NewCategorySaveAction(
    val onCreated: (String, String) -> Unit,
    val saving: MutableState<Boolean>,
    val error: MutableState<String?>,
    val typed: String
) {
    suspend operator fun invoke() {
        saving.value = true
        error.value = null
        // Exceptions, such as no connection, become a null response and end in the fallback
        // message.
        val res = runCatching { ApiClient.service.createCategory(CategoryDto(name = typed)) }.getOrNull()
        saving.value = false
        val made = res?.body()
        // A successful reply without an id still counts as a failure.
        if (res?.isSuccessful == true && made?.id != null) {
            onCreated(made.id, made.name)
        } else {
            // The server's error text is cut to 160 characters.
            error.value = res?.errorBody()?.string()?.take(160) ?: "Couldn't add the category (no connection?)."
        }
    }
}
