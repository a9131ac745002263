package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/** Opening balances to send, figures as decimal strings. */
data class OpeningsRequest(
    val cash: String,
    val bank: String,
    @SerializedName("bank_upi_id")
    val bankUpiId: String,
    val stock: String,
    val customers: List<OpeningPartyRequest>,
    val suppliers: List<OpeningPartyRequest>,
    // Null when the accounts are not part of the request.
    val accounts: List<OpeningAccountRequest>? = null,
)
