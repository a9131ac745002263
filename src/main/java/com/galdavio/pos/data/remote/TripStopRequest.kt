package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/** One stop's outcome, as recorded on device. */
data class TripStopRequest(
    val outcome: String,
    val cash: String = "0",            // decimal strings
    val upi: String = "0",
    val cheque: String = "0",
    @SerializedName("cheque_number") val chequeNumber: String = "",
    val note: String = "",
)
