package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/** Request body {ledger_id, narration, approval_id}. */
data class BankPostRequest(
    @SerializedName("ledger_id") val ledgerId: String,
    val narration: String?,
    @SerializedName("approval_id") val approvalId: String? = null,
)
