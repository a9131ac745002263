/*
 * Holds one payment request as JSON, with Gson mapping snake_case keys onto properties via
 * SerializedName.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Amounts stay strings as sent; client_uuid fills checkoutUuid, and the last three properties are
 * nullable with null defaults.
 */
data class PaymentRequestDto(
    val id: String,
    val purpose: String,
    val amount: String,
    val status: String,
    val provider: String,
    @SerializedName("qr_payload") val qrPayload: String,
    @SerializedName("qr_image_url") val qrImageUrl: String,
    val link: String,
    @SerializedName("paid_amount") val paidAmount: String,
    @SerializedName("payment_id") val paymentId: String,
    @SerializedName("party_name") val partyName: String,
    // Optional wire fields
    @SerializedName("expires_at") val expiresAt: String? = null,
    @SerializedName("client_uuid") val checkoutUuid: String? = null,
    @SerializedName("invoice_id") val invoiceId: String? = null,
)
