/*
 * Holds one closed shift listed on a day-close sheet, as Gson reads it. Expected, counted and
 * difference amounts and the start and end times stay raw strings.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class DayClosedShiftDto(
    @SerializedName("shift_id") val shiftId: String,
    val counter: String = "",
    val cashier: String = "",
    val expected: String? = null,
    val counted: String? = null,
    val difference: String? = null,
    @SerializedName("start_time") val startTime: String? = null,
    @SerializedName("end_time") val endTime: String? = null,
    /** Shift opened on an earlier day. */
    @SerializedName("earlier_day") val earlierDay: Boolean? = null,
)
