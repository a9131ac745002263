/*
 * Carries one drawer movement record that Gson maps from JSON; amount stays a string and only at
 * is nullable.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class DrawerMovementDto(
    val id: String,
    @SerializedName("movement_type") val movementType: String = "",
    val amount: String = "0",
    val reason: String = "",
    val at: String? = null,
    val by: String = ""
)
