/*
 * Gson maps a purchase-return reply here, reading debitNoteNumber from the debit_note_number key.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class PurchaseReturnResponse(
    val id: String,
    @SerializedName("debit_note_number") val debitNoteNumber: String,
    val amount: Double,
    val settlement: String,
)
