package com.galdavio.pos.ui.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue

// Builds the e-invoice settings map from the form state and saves it. The client secret,
// password and public key are only added when they are not blank.
private fun saveEInvoiceSettings(
    vm: BusinessSetupViewModel,
    baseUrlState: MutableState<String>,
    clientIdState: MutableState<String>,
    userState: MutableState<String>,
    activeState: MutableState<Boolean>,
    clientSecretState: MutableState<String>,
    passwordState: MutableState<String>,
    keyState: MutableState<String>,
) {
    val baseUrl by baseUrlState
    val clientId by clientIdState
    val user by userState
    val active by activeState
    val clientSecret by clientSecretState
    val password by passwordState
    val key by keyState
    // Any lets the boolean flag share the map with the strings; the map keeps the state values as
    // read here.
    val payload = buildMap<String, Any> {
        put("base_url", baseUrl)
        put("client_id", clientId)
        put("api_username", user)
        put("is_active", active)
        // A blank secret, password or key leaves its entry out of the map entirely, rather than
        // sending an empty string.
        if (clientSecret.isNotBlank()) put("client_secret", clientSecret)
        if (password.isNotBlank()) put("api_password", password)
        if (key.isNotBlank()) put("nic_public_key", key)
    }
    vm.saveEinvoice(payload)
}
