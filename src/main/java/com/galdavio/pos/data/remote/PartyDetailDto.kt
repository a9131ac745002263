package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Full party detail payload.
 * Uses snake_case @SerializedName names.
 */
data class PartyDetailDto(
    val id: String,
    val name: String,
    @SerializedName("party_type") val partyType: String = "CUSTOMER",
    val phone: String = "",
    val gstin: String? = null,
    @SerializedName("state_code") val stateCode: String = "",
    @SerializedName("registration_type") val registrationType: String = "",
    val address: String = "",
    val city: String = "",
    val pincode: String = "",
    @SerializedName("credit_limit") val creditLimit: Double = 0.0,
    @SerializedName("credit_days") val creditDays: Int? = null,
    @SerializedName("current_balance") val currentBalance: Double = 0.0,
    @SerializedName("address_line1") val addressLine1: String = "",
    @SerializedName("address_line2") val addressLine2: String = "",
    @SerializedName("phone_alt") val phoneAlt: String = "",
    val email: String = "",
    val pan: String = "",
    @SerializedName("fssai_number") val fssaiNumber: String = "",
    @SerializedName("drug_licence_number") val drugLicenceNumber: String = "",
    val tan: String = "",
    @SerializedName("tds_section") val tdsSection: String = "",
    @SerializedName("lower_tds_certificate") val lowerTdsCertificate: String = "",
    @SerializedName("lower_tds_rate") val lowerTdsRate: Double? = null,
    @SerializedName("lower_tds_valid_to") val lowerTdsValidTo: String? = null,
    @SerializedName("goods_carriage_declaration") val goodsCarriageDeclaration: Boolean = false,
    @SerializedName("custom_fields") val customFields: Map<String, String>? = null,
    @SerializedName("customer_type") val customerType: String? = null,
)
