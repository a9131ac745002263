/*
 * Holds one receipt from a field payment response, parsed by Gson, with its amount, mode, party,
 * balances, visit and WhatsApp link.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class FieldReceiptDto(
    @SerializedName("receipt_number") val receiptNumber: String? = null,
    val amount: Double? = null,
    val mode: String? = null,
    @SerializedName("party_name") val partyName: String? = null,
    @SerializedName("new_balance") val newBalance: Double? = null,
    @SerializedName("on_account") val onAccount: Double? = null,
    @SerializedName("visit_id") val visitId: String? = null,
    val date: String? = null,
    val message: String? = null,
    @SerializedName("whatsapp_url") val whatsappUrl: String? = null,
    @SerializedName("cash_held") val cashHeld: Double? = null
)
