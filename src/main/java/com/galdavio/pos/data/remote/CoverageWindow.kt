/*
 * Counted-items share for one window; both percentages arrive as strings, not numbers.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class CoverageWindow(
    val items: Int = 0,
    @SerializedName("items_percent") val itemsPercent: String = "0",
    @SerializedName("value_percent") val valuePercent: String = "0"
)
