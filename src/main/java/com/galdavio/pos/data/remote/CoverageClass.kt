/*
 * Per-class stock coverage entry parsed by Gson, with value kept as text.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class CoverageClass(
    val items: Int = 0,
    val value: String = "0",
    val overdue: Int = 0,
    @SerializedName("every_days") val everyDays: Int = 0
)
