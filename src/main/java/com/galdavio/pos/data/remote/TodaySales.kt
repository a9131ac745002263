/*
 * Gives sales totals and bill counts for today and yesterday, counts from snake_case keys.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class TodaySales(
    val today: Double,
    @SerializedName("today_bills") val todayBills: Int,
    val yesterday: Double,
    @SerializedName("yesterday_bills") val yesterdayBills: Int,
)
