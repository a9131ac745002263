/*
 * Request body whose add_staff flag is sent as true unless the caller passes false.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class ChargeShortRequest(
    @SerializedName("add_staff") val addStaff: Boolean = true,
)
