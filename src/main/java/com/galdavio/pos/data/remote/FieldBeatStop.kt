/*
 * Describes one stop on a beat: a party with optional contact details and a position.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * partyId is the only field without a default.
 */
data class FieldBeatStop(
    @SerializedName("stop_id") val stopId: String? = null,
    @SerializedName("party_id") val partyId: String,
    val name: String? = null,
    val phone: String? = null,
    val address: String? = null,
    val position: Int? = null,
)
