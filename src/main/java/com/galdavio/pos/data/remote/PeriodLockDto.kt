/*
 * Gson maps a period-lock record from JSON, reading the locked_through key into lockedThrough.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class PeriodLockDto(
    val id: String,
    @SerializedName("locked_through") val lockedThrough: String,
    val reason: String,
    val by: String? = null,
)
