package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/** Body of a payment collection request. */
data class CollectPaymentRequest(
    val amount: Double,
    @SerializedName("payment_mode")
    val paymentMode: String,
    @SerializedName("receipt_number")
    val receiptNumber: String = "",
    val notes: String = ""
)
