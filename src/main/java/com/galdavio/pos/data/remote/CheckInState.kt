/*
 * The staff flag defaults to false, and check_in or check_out stay null when no value is supplied.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class CheckInState(
    val staff: Boolean = false,
    @SerializedName("check_in") val checkIn: String? = null,
    @SerializedName("check_out") val checkOut: String? = null
)
