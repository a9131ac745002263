/*
 * Describes a licence plan whose start date, end date and amount are all kept as strings.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class LicenceDto(
    val plan: String,
    @SerializedName("starts_on") val startsOn: String,
    @SerializedName("ends_on") val endsOn: String,
    val amount: String
)
