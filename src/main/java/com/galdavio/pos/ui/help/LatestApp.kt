/*
 * Gson maps a JSON object's version_code, version_name and url keys onto this immutable record.
 */
package com.galdavio.pos.ui.help

import com.google.gson.annotations.SerializedName

internal data class LatestApp(
    @SerializedName("version_code") val versionCode: Int = 0,
    @SerializedName("version_name") val versionName: String = "",
    @SerializedName("url") val url: String = "",
)
