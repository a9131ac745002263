/*
 * Holds the seller's bill layout choices and converts them to and from JSON. Incoming JSON is
 * parsed into a nullable DTO and merged field by field over the defaults. Outgoing data goes
 * through a map with snake_case keys and a nested columns map.
 */
package com.galdavio.pos.data.store

import com.google.gson.Gson

/**
 * Seller-configurable bill layout settings.
 */
data class PrintSettings(
    val layout: String = "classic",
    val language: String = "en",
    val columns: PrintColumns = PrintColumns(),
    val signature: Boolean = true,
    val signatureLabel: String = "",
    val bank: Boolean = true,
    val upiQr: Boolean = true,
    val footerNote: String = ""
) {
    /**
     * Keys here are snake_case, so the JSON written by toJson uses signature_label, upi_qr and
     * footer_note.
     */
    fun toMap(): Map<String, Any> = mapOf(
        "layout" to layout,
        "language" to language,
        "columns" to mapOf(
            "hsn" to columns.hsn,
            "mrp" to columns.mrp,
            "discount" to columns.discount,
            "batch" to columns.batch,
            "unit" to columns.unit
        ),
        "signature" to signature,
        "signature_label" to signatureLabel,
        "bank" to bank,
        "upi_qr" to upiQr,
        "footer_note" to footerNote
    )

    fun toJson(): String = Gson().toJson(toMap())

    companion object {
        /** Tolerant field-wise merge over the defaults. */
        fun from(dto: PrintSettingsDto?): PrintSettings {
            val d = PrintSettings()
            if (dto == null) return d
            val c = dto.columns
            // Layout and language are checked against fixed allowed sets, and a value outside them
            // falls back to the default; for example, language fr becomes en. Each null column
            // flag takes the matching PrintColumns default on its own.
            return PrintSettings(
                layout = dto.layout?.takeIf { it in setOf("classic", "compact", "modern") } ?: d.layout,
                language = dto.language?.takeIf { it in setOf("en", "hi", "both") } ?: d.language,
                columns = PrintColumns(
                    hsn = c?.hsn ?: d.columns.hsn,
                    mrp = c?.mrp ?: d.columns.mrp,
                    discount = c?.discount ?: d.columns.discount,
                    batch = c?.batch ?: d.columns.batch,
                    unit = c?.unit ?: d.columns.unit
                ),
                signature = dto.signature ?: d.signature,
                signatureLabel = dto.signatureLabel ?: "",
                bank = dto.bank ?: d.bank,
                upiQr = dto.upiQr ?: d.upiQr,
                footerNote = dto.footerNote ?: ""
            )
        }

        // For null JSON, Gson returns null, which from turns into defaults. Malformed JSON throws,
        // is caught here, and also yields defaults.
        fun fromJson(json: String?): PrintSettings = try {
            from(Gson().fromJson(json, PrintSettingsDto::class.java))
        } catch (_: Exception) {
            PrintSettings()
        }
    }
}
