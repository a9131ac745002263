/*
 * Holds one account-statement row parsed by Gson, with @SerializedName mapping snake_case JSON
 * keys onto these properties: voucher ids, optional source references, narration, amounts and an
 * optional link.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Only date, voucherId, number and voucherType are required; narration and the three amounts
 * default to empty or zero, and the rest default to null.
 */
data class StatementRowDto(
    val date: String,
    @SerializedName("voucher_id") val voucherId: String,
    val number: String,
    @SerializedName("voucher_type") val voucherType: String,
    @SerializedName("source_type") val sourceType: String? = null,
    @SerializedName("source_id") val sourceId: String? = null,
    @SerializedName("source_reference") val sourceReference: String? = null,
    val narration: String = "",
    val debit: Double = 0.0,
    val credit: Double = 0.0,
    val balance: Double = 0.0,
    @SerializedName("voucher_number") val voucherNumber: String? = null,
    val against: String? = null,
    @SerializedName("doc_label") val docLabel: String? = null,
    val link: StatementLinkDto? = null
)
