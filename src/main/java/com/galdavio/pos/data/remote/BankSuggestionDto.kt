package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/** One bank-transaction ↔ book-entry match candidate. */
data class BankSuggestionDto(
    val kind: String,
    val reason: String = "",
    val strong: Boolean = false,
    @SerializedName("voucher_line_id") val voucherLineId: String? = null,
    val number: String? = null,
    val date: String? = null,
    val narration: String? = null,
    @SerializedName("party_id") val partyId: String? = null,
    val name: String? = null,
    @SerializedName("settlement_kind") val settlementKind: String? = null,
    val waiting: String? = null,
    val fee: String? = null,
)
