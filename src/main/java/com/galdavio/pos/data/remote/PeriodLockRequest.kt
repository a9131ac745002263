/*
 * Gson serializes this period-lock request, writing lockedThrough under the locked_through key.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class PeriodLockRequest(
    @SerializedName("locked_through") val lockedThrough: String,
    val reason: String,
)
