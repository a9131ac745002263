/*
 * Submits the add-firm form to the API and writes the outcome back into the caller's state
 * holders. Every field except the state code is trimmed before sending. Success passes the created
 * firm to onAdded and sets adding to false, while any failure sets error instead.
 */
package com.galdavio.pos.ui.more

import androidx.compose.runtime.MutableState

import com.google.gson.JsonParser
import com.galdavio.pos.data.remote.ApiService
import com.galdavio.pos.data.remote.CreateFirmRequest
import com.galdavio.pos.data.remote.FirmDto

// Creates the firm; on failure shows the server's "detail" message or the status code.
suspend fun addFirm(api: ApiService, onAdded: (FirmDto) -> Unit, name: MutableState<String>, tradeName: MutableState<String>, gstin: MutableState<String>, stateCode: MutableState<String>, phone: MutableState<String>, address: MutableState<String>, adding: MutableState<Boolean>, error: MutableState<String?>, saving: MutableState<Boolean>) {
    try {
        val res = api.createFirm(
            CreateFirmRequest(
                name = name.value.trim(),
                tradeName = tradeName.value.trim(),
                gstin = gstin.value.trim(),
                stateCode = stateCode.value,
                phone = phone.value.trim(),
                address = address.value.trim(),
            )
        )
        val created = res.body()
        // A successful status with an empty body still counts as a failure.
        if (res.isSuccessful && created != null) { onAdded(created); adding.value = false }
        else {
            // An empty or non-JSON error body, or one with no detail key, falls through to null,
            // so the status-code message is shown instead.
            val detail = try { JsonParser.parseString(res.errorBody()?.string() ?: "").asJsonObject.get("detail")?.asString } catch (_: Exception) { null }
            error.value = detail ?: "Not added (${res.code()})."
        }
    } catch (_: Exception) { error.value = "Can't reach the server." }
    // This is reached after success, an error response and a caught exception alike.
    saving.value = false
}
