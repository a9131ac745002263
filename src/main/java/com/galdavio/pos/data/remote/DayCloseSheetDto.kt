/*
 * Holds one day-close sheet as Gson reads it: the day and branch, the drawers, the shifts closed
 * that day, cash and sales totals, and who closed it with what was kept or deposited. Amounts stay
 * strings, so any arithmetic must parse them first.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin generates a no-argument constructor, and any JSON key
 * that is absent leaves its field null, or false for closed.
 */
data class DayCloseSheetDto(
    val day: String? = null,
    val branch: String? = null,
    @SerializedName("branch_name") val branchName: String? = null,
    val closed: Boolean = false,
    val drawers: List<DayDrawerDto>? = null,
    @SerializedName("closed_today") val closedToday: List<DayClosedShiftDto>? = null,
    @SerializedName("cash_in_hand") val cashInHand: String? = null,
    val sales: DaySalesDto? = null,
    @SerializedName("cash_collected") val cashCollected: String? = null,
    @SerializedName("paid_out") val paidOut: String? = null,
    val refunds: String? = null,
    @SerializedName("short_excess") val shortExcess: String? = null,
    val waiting: Map<String, String>? = null,
    @SerializedName("closed_by") val closedBy: String? = null,
    @SerializedName("closed_at") val closedAt: String? = null,
    @SerializedName("sold_after_close") val soldAfterClose: SoldAfterCloseDto? = null,
    @SerializedName("day_close_id") val dayCloseId: String? = null,
    @SerializedName("keep_float") val keepFloat: String? = null,
    val deposit: String? = null,
    @SerializedName("deposit_to") val depositTo: String? = null,
    val notes: String? = null,
)
