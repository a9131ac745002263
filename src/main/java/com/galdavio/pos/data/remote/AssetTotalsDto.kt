/*
 * Holds register-wide amounts under the same names as AssetRowDto's amount fields, with to_post
 * mapped to toPost.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class AssetTotalsDto(
    val opening: Double,
    val additions: Double,
    val depreciation: Double,
    val disposals: Double,
    val closing: Double,
    @SerializedName("to_post") val toPost: Double,
)
