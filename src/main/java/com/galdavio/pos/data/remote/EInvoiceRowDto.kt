/*
 * Holds one e-invoice row that Gson parses from JSON. Keys in snake_case bind to fields through
 * SerializedName, and all other keys match the property names directly.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Only ackDate is declared nullable. The three buyer address fields default to an empty string in
 * the Kotlin constructor.
 */
data class EInvoiceRowDto(
    val id: String,
    val number: String,
    val date: String,
    val buyer: String,
    @SerializedName("buyer_gstin") val buyerGstin: String,
    @SerializedName("buyer_id") val buyerId: String,
    @SerializedName("buyer_address") val buyerAddress: String = "",
    @SerializedName("buyer_city") val buyerCity: String = "",
    @SerializedName("buyer_pincode") val buyerPincode: String = "",
    val total: Double,
    val status: String,
    val irn: String,
    @SerializedName("ack_no") val ackNo: String,
    @SerializedName("ack_date") val ackDate: String?,
    val error: String,
    val problems: List<String>,
    @SerializedName("age_days") val ageDays: Int,
)
