/*
 * Request body for updating a business profile; Gson writes the multi-word fields under snake_case
 * keys such as trade_name and state_code.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * registrationType defaults from isRegistered, so false yields UNREGISTERED unless a caller passes
 * its own value.
 */
data class UpdateBusinessRequest(
    val name: String,
    @SerializedName("trade_name") val tradeName: String,
    val gstin: String?,
    @SerializedName("state_code") val stateCode: String,
    val address: String,
    val phone: String,
    @SerializedName("is_registered") val isRegistered: Boolean,
    val city: String = "",
    val pincode: String = "",
    @SerializedName("registration_type") val registrationType: String = if (isRegistered) "REGULAR" else "UNREGISTERED",
    @SerializedName("composition_category") val compositionCategory: String = "TRADER",
    @SerializedName("business_type") val businessType: String? = null,
)
