/*
 * Reply to a shift close; its only payload is the z_report object.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class ShiftCloseResponse(
    @SerializedName("z_report")
    val zReport: ZReportResponse
)
