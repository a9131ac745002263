/*
 * Wraps a Z report under the JSON key z_report, left null when that key is missing.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class ZReportEnvelope(
    @SerializedName("z_report") val zReport: ZReportResponse? = null,
)
