package com.galdavio.pos.data.store

import com.google.gson.annotations.SerializedName

/**
 * Print template choices for a receipt. Every field is optional: a missing value means the
 * default is used.
 */
data class PrintSettingsDto(
    val layout: String? = null,
    val language: String? = null,
    val columns: PrintColumnsDto? = null,
    val signature: Boolean? = null,
    @SerializedName("signature_label") val signatureLabel: String? = null,
    val bank: Boolean? = null,
    @SerializedName("upi_qr") val upiQr: Boolean? = null,
    @SerializedName("footer_note") val footerNote: String? = null,
)
