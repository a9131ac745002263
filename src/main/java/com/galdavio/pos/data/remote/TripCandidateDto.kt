/*
 * Holds one invoice row decoded by Gson, keyed by invoice_id, with amount and due as numbers.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class TripCandidateDto(
    @SerializedName("invoice_id") val invoiceId: String,
    val number: String,
    val date: String,
    val party: String,
    val area: String = "",
    val amount: Double,
    val due: Double,
)
