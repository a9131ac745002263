/*
 * Carries one note row from JSON via Gson, mapping snake_case keys such as party_id to camelCase
 * properties.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Only id and number are non-null; amounts stay strings.
 */
data class NoteRowDto(
    val id: String,
    val number: String = "",
    val date: String? = null,
    val kind: String? = null,
    @SerializedName("party_id") val partyId: String? = null,
    val party: String? = null,
    @SerializedName("invoice_id") val invoiceId: String? = null,
    @SerializedName("invoice_number") val invoiceNumber: String? = null,
    val reason: String? = null,
    val settlement: String? = null,
    val taxable: String? = null,
    val tax: String? = null,
    val total: String? = null
)
