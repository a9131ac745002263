/*
 * Carries one drawer shift record decoded from JSON.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * SerializedName binds snake_case keys such as shift_id and left_open to these camelCase
 * properties.
 */
data class DayDrawerDto(
    @SerializedName("shift_id")   val shiftId: String,
    val counter: String = "",
    val cashier: String = "",
    @SerializedName("start_time") val startTime: String? = null,
    @SerializedName("left_open")  val leftOpen: Boolean? = null,
    val expected: String? = null,
)
