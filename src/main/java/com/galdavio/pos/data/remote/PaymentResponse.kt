/*
 * Carries a payment's mode, numeric amount and optional reference number from JSON.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class PaymentResponse(
    @SerializedName("payment_mode") val paymentMode: String,
    val amount: Double,
    @SerializedName("reference_number") val referenceNumber: String?
)
