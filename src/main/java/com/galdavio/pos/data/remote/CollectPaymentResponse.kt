/*
 * Holds the server's reply after a payment is collected from a party. Gson maps its snake_case
 * JSON keys onto these camelCase properties.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Only partyName and partyPhone are nullable with defaults. Every other field is declared non-null
 * with no default.
 */
data class CollectPaymentResponse(
    @SerializedName("party_id") val partyId: String,
    @SerializedName("party_name") val partyName: String? = null,
    @SerializedName("party_phone") val partyPhone: String? = null,
    @SerializedName("amount_paid") val amountPaid: Double,
    @SerializedName("payment_mode") val paymentMode: String,
    @SerializedName("new_balance") val newBalance: Double,
    @SerializedName("khata_entry_id") val khataEntryId: String,
    @SerializedName("receipt_number") val receiptNumber: String,
    @SerializedName("created_at") val createdAt: String,
)
