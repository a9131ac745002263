/*
 * Holds the figures and document numbers produced by an exchange, with snake-case JSON keys mapped
 * to camel-case properties.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class ExchangeResultDto(
    @SerializedName("credit_note_number") val creditNoteNumber: String? = null,
    val returned: Double = 0.0,
    @SerializedName("invoice_number") val invoiceNumber: String = "",
    @SerializedName("new_total") val newTotal: Double = 0.0,
    @SerializedName("paid_difference") val paidDifference: Double = 0.0,
    val change: Double = 0.0,
    val settled: Double = 0.0
)
