package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * The shop details edited in settings, sent as a PATCH of the business.
 */
data class BusinessRequest(
    val name: String,
    @SerializedName("trade_name") val tradeName: String,
    val gstin: String?,
    @SerializedName("registration_type") val registrationType: String,
    @SerializedName("composition_category") val compositionCategory: String,
    @SerializedName("state_code") val stateCode: String,
    val phone: String,
    @SerializedName("address_line1") val addressLine1: String,
    @SerializedName("address_line2") val addressLine2: String,
    val city: String,
    val pincode: String,
    @SerializedName("phone_alt") val phoneAlt: String,
    val pan: String,
    val tan: String,
    @SerializedName("fssai_number") val fssaiNumber: String,
    @SerializedName("drug_licence_numbers") val drugLicenceNumbers: String,
)
