/*
 * Holds the server's reply to a sales return: the credit note number, refunded amount and status,
 * plus optional refund mode, reason and kind, with two derived display labels.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * refundModeLabel maps only KHATA_CREDIT to the dues label; a null or any other mode shows as
 * Cash.
 */
data class SalesReturnResponse(
    @SerializedName("credit_note_number")
    val creditNoteNumber: String,
    @SerializedName("refund_amount")
    val refundAmount: Double,
    val status: String,
    @SerializedName("refund_mode")
    val refundMode: String? = null,
    val reason: String? = null,
    val kind: String? = null,
) {
    /** Business-language label for the refund mode the server allocated. */
    val refundModeLabel: String
        get() = if (refundMode == "KHATA_CREDIT") "Dues (less to pay)" else "Cash"

    /**
     * A null or blank reason, such as "  ", falls back to "Goods returned"; any other text is
     * shown unchanged.
     */
    val reasonText: String get() = reason?.takeIf { it.isNotBlank() } ?: "Goods returned"
}
