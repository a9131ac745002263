/*
 * Carries one driver record that Gson maps from JSON, reading licence_number and is_active from
 * their snake_case keys.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class DriverDto(
    val id: String,
    val name: String,
    val phone: String = "",
    @SerializedName("licence_number") val licenceNumber: String = "",
    val vehicle: String = "",
    @SerializedName("is_active") val isActive: Boolean = true,
    val username: String? = null
)
