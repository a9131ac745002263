/*
 * Describes one slab's threshold and reward settings, all held as strings.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Every field has a default: reward is PERCENT_OFF and each of the other five is "0".
 */
data class SlabDto(
    val threshold: String = "0",
    val reward: String = "PERCENT_OFF",
    val percent: String = "0",
    val amount: String = "0",
    @SerializedName("buy_quantity") val buyQuantity: String = "0",
    @SerializedName("free_quantity") val freeQuantity: String = "0",
)
