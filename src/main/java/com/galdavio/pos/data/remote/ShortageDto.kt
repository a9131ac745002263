/*
 * Holds one shift's shortage record, with snake_case JSON keys mapped through Gson's
 * SerializedName.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Only shiftId is required; every other field is nullable and defaults to null when not supplied.
 */
data class ShortageDto(
    @SerializedName("shift_id") val shiftId: String,
    val counter: String? = null,
    val cashier: String? = null,
    val closed: String? = null,
    val short: Double? = null,
    @SerializedName("cashier_has_staff_record") val cashierHasStaffRecord: Boolean? = null,
    @SerializedName("can_charge") val canCharge: Boolean? = null,
)
