package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/** A cheque in the register. */
data class ChequeDto(
    val id: String,
    val direction: String,
    @SerializedName("party_id")
    val partyId: String,
    val party: String,
    val amount: Double,
    val number: String,
    @SerializedName("cheque_date")
    val chequeDate: String,
    @SerializedName("drawn_on")
    val drawnOn: String = "",
    val bank: String = "",
    val status: String,
    @SerializedName("status_label")
    val statusLabel: String,
    @SerializedName("deposited_on")
    val depositedOn: String? = null,
    @SerializedName("cleared_on")
    val clearedOn: String? = null,
    @SerializedName("bounced_on")
    val bouncedOn: String? = null,
    @SerializedName("bounce_reason")
    val bounceReason: String = "",
    val notes: String = "",
    val due: Boolean = false
)
