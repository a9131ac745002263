/*
 * Describes one payment entry for Gson, tying each property to a snake_case JSON key; the
 * reference defaults to empty and both ids to null.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class RawPaymentInput(
    @SerializedName("payment_mode") val paymentMode: String,
    @SerializedName("amount") val amount: Double,
    @SerializedName("reference_number") val referenceNumber: String = "",
    @SerializedName("payment_request_id") val paymentRequestId: String? = null,
    @SerializedName("ledger_id") val ledgerId: String? = null,
)
