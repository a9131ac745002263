/*
 * Sends the shop profile form's edits to the server and reports the outcome through the form's own
 * state holders. The function reads each MutableState into a string map and patches the business
 * with it. On success it refreshes StoreProfile, then calls onSaved and then onDismiss. On failure
 * it writes a readable message into error. Both paths end by setting saving to false.
 */
package com.galdavio.pos.ui.settings

import androidx.compose.runtime.MutableState
import com.google.gson.JsonParser
import com.galdavio.pos.data.remote.ApiService
import com.galdavio.pos.data.store.StoreProfile

// Patches the business record with the trimmed form fields, then refreshes the cached store profile.
suspend fun saveShopProfile(api: ApiService, shopId: String, onSaved: () -> Unit, onDismiss: () -> Unit,
    registration: MutableState<String>, composition: MutableState<String>, legalName: MutableState<String>,
    tradeName: MutableState<String>, gstin: MutableState<String>, stateCode: MutableState<String>,
    address1: MutableState<String>, address2: MutableState<String>, city: MutableState<String>,
    pincode: MutableState<String>, phone2: MutableState<String>, pan: MutableState<String>,
    tan: MutableState<String>, fssai: MutableState<String>, drugLicence: MutableState<String>,
    businessPhone: MutableState<String>,
    error: MutableState<String>, saving: MutableState<Boolean>,
) {
    try {
        val request = buildMap<String, String> {
            put("registration_type", registration.value)
            put("composition_category", composition.value)
            put("name", legalName.value.trim())
            put("trade_name", tradeName.value.trim())
            // An UNREGISTERED registration sends an empty gstin whatever is typed in that field.
            put("gstin", if (registration.value == "UNREGISTERED") "" else gstin.value.trim())
            put("state_code", stateCode.value.trim())
            put("address_line1", address1.value.trim())
            put("address_line2", address2.value.trim())
            put("city", city.value.trim())
            put("pincode", pincode.value.trim())
            put("phone_alt", phone2.value.trim())
            put("pan", pan.value.trim())
            put("tan", tan.value.trim())
            put("fssai_number", fssai.value.trim())
            put("drug_licence_numbers", drugLicence.value.trim())
            // Unlike every other field, which is sent even when empty, phone is left out of the
            // map when blank; for example "  " sends no phone key at all.
            if (businessPhone.value.isNotBlank()) put("phone", businessPhone.value.trim())
        }
        val response = api.patchBusiness(shopId, request)
        if (response.isSuccessful) {
            // The profile refresh finishes before onSaved and onDismiss run.
            StoreProfile.refresh(api)
            onSaved()
            onDismiss()
        } else {
            val body = response.errorBody()?.string().orEmpty()
            // Field errors come back as a JSON object of messages or message arrays.
            error.value = try {
                // Keys are dropped and only the messages are joined:
                // {"gstin":["Invalid."],"pan":"Too short."} becomes "Invalid. Too short.". A body
                // that is not an object, or holds a non-string value, throws and falls back to the
                // status-code message.
                JsonParser.parseString(body).asJsonObject.entrySet()
                    .joinToString(" ") { (_, idle) ->
                        if (idle.isJsonArray) idle.asJsonArray.joinToString(" ") { item -> item.asString }
                        else idle.asString
                    }
            } catch (e: Exception) {
                "Not saved (${response.code()})."
            }
        }
    } catch (e: Exception) {
        // Any exception from the patch call or the profile refresh ends up here.
        error.value = "Can't reach the server — nothing was saved."
    }
    // This runs on every path, after error has been set.
    saving.value = false
}
