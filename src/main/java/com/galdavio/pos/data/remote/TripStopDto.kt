package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/** One bill on the route, with its recorded outcome and payment. */
data class TripStopDto(
    @SerializedName("trip_bill_id") val tripBillId: String,
    @SerializedName("invoice_id") val invoiceId: String,
    val number: String,
    val date: String,
    val party: String,
    val phone: String = "",
    val address: String = "",
    val amount: Double,
    val due: Double,
    val outcome: String,
    val cash: Double = 0.0,
    val upi: Double = 0.0,
    val cheque: Double = 0.0,
    @SerializedName("cheque_number") val chequeNumber: String = "",
    val note: String = "",
    @SerializedName("credit_note_number") val creditNoteNumber: String = "",
    @SerializedName("recorded_at") val recordedAt: String? = null,
)
