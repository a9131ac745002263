/*
 * Carries an id and tax rate, with Gson reading the rate from the JSON key tax_rate.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class GstChangeDto(
    val id: String,
    @SerializedName("tax_rate") val taxRate: Double,
)
