package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

// Totals of the logged credit notes.
data class GstCreditNotes(
    @SerializedName("taxable_value") val taxableValue: Double = 0.0,
    @SerializedName("total_tax")     val totalTax: Double = 0.0,
)
