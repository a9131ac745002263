package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

// Reverse-charge component values.
data class GstReverseCharge(
    @SerializedName("taxable_value") val taxableValue: Double = 0.0,
    @SerializedName("total_tax")     val totalTax: Double = 0.0,
)
