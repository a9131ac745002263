/*
 * Holds one employee's attendance entry for one date as Gson reads it, with SerializedName binding
 * keys such as employee_id, check_in and overtime_hours.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * status, countsAs, checkIn and checkOut default to null. Text fields default to empty strings,
 * numbers to zero and employed to true.
 */
data class AttendanceMark(
    @SerializedName("employee_id") val employeeId: String,
    val name: String = "",
    val designation: String = "",
    val date: String,
    val status: String? = null,
    @SerializedName("counts_as") val countsAs: String? = null,
    @SerializedName("check_in") val checkIn: String? = null,
    @SerializedName("check_out") val checkOut: String? = null,
    @SerializedName("overtime_hours") val overtimeHours: Double = 0.0,
    val note: String = "",
    val employed: Boolean = true,
    @SerializedName("leave_balance") val leaveBalance: Double = 0.0,
)
