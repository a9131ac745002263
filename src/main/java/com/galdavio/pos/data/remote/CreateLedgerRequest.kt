package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/** Request body for creating a ledger. */
data class CreateLedgerRequest(
    val name: String,
    @SerializedName("group_id")       val groupId: String,
    @SerializedName("opening_balance") val openingBalance: String? = null,
    @SerializedName("opening_type")   val openingType: String = "DR",
)
