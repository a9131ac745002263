/*
 * Holds one row of a counter review: the counter's identity and branch, its active flag, a single
 * open shift, an optional list of open shifts, and its recent shifts, each read from snake_case
 * JSON keys.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class CounterReviewRowDto(
    val id: String,
    @SerializedName("counter_code") val counterCode: String = "",
    val name: String = "",
    val label: String = "",
    val branch: String = "",
    @SerializedName("branch_name") val branchName: String = "",
    @SerializedName("is_active") val isActive: Boolean = true,
    @SerializedName("open_shift") val openShift: ReviewShiftDto? = null,
    /** Null when the payload has no `open_shifts` field. */
    @SerializedName("open_shifts") val openShifts: List<ReviewShiftDto>? = null,
    @SerializedName("recent_shifts") val recentShifts: List<ReviewShiftDto> = emptyList()
)
