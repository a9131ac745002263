/*
 * Carries one voucher entry and its lines, keyed in JSON by Gson annotations.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Calls that omit id, number or reversalOf leave them null.
 */
data class EntryDto(
    val id: String? = null,
    val number: String? = null,
    @SerializedName("voucher_type") val voucherType: String,
    val date: String,
    val narration: String,
    @SerializedName("reversal_of") val reversalOf: String? = null,
    val lines: List<EntryLineDto>,
)
