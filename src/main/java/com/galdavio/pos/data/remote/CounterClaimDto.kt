package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * One counter offered for claiming. [shiftOpen]/[shiftBy] describe the open shift on it,
 * [shiftMine] tells whether that shift belongs to the caller, [hasDevice] marks a counter
 * that already has a device.
 */
data class CounterClaimDto(
    val id: String,
    @SerializedName("counter_code") val counterCode: String,
    val name: String = "",
    val label: String,
    val branch: String,
    @SerializedName("branch_name") val branchName: String = "",
    @SerializedName("shift_open") val shiftOpen: Boolean = false,
    @SerializedName("shift_by") val shiftBy: String = "",
    @SerializedName("shift_mine") val shiftMine: Boolean = false,
    @SerializedName("has_device") val hasDevice: Boolean = false,
    val created: Boolean = false
)
