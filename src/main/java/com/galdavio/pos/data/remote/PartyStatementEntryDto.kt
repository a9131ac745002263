package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * A single entry of a party statement. [balanceAfter] is the running balance after applying this row.
 */
data class PartyStatementEntryDto(
    val id: String,
    @SerializedName("entry_type") val entryType: String,
    val amount: Double,
    @SerializedName("balance_after") val balanceAfter: Double,
    @SerializedName("receipt_number") val number: String = "",
    val notes: String = "",
    @SerializedName("voucher_type") val voucherType: String = "",
    @SerializedName("source_type") val sourceType: String? = null,
    @SerializedName("source_id") val sourceId: String? = null,
    @SerializedName("voucher_number") val voucherNumber: String? = null,
    @SerializedName("source_reference") val sourceReference: String? = null,
    @SerializedName("voucher_id") val voucherId: String? = null,
    val date: String = ""
)
