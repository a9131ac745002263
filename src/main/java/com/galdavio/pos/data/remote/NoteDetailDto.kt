package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Full note detail. `lines` holds each note line's GST split and total. Amounts
 * are strings, or null when absent.
 */
data class NoteDetailDto(
    val id: String,
    val number: String = "",
    val date: String? = null,
    val kind: String? = null,
    val party: String? = null,
    @SerializedName("invoice_id") val invoiceId: String? = null,
    @SerializedName("invoice_number") val invoiceNumber: String? = null,
    val reason: String? = null,
    val settlement: String? = null,
    val taxable: String? = null,
    val tax: String? = null,
    val total: String? = null,
    val lines: List<NoteLineDto>? = null,
    @SerializedName("round_off") val roundOff: String? = null,
    @SerializedName("print_url") val printUrl: String? = null,
)
