/*
 * Carries a created debit note's number, amount and supplier, all as strings.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class DebitNoteMade(
    @SerializedName("debit_note_number") val debitNoteNumber: String,
    val amount: String,
    val supplier: String,
)
