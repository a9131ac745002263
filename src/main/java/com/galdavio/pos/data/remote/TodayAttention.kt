/*
 * Counts what needs attention today, read from snake_case JSON keys by name.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class TodayAttention(
    @SerializedName("items_to_reorder") val itemsToReorder: Int,
    @SerializedName("batches_expiring") val batchesExpiring: Int,
    @SerializedName("batches_expired") val batchesExpired: Int,
    @SerializedName("online_orders_waiting") val onlineOrdersWaiting: Int,
    @SerializedName("cheques_due") val chequesDue: Int = 0,
    @SerializedName("shifts_left_open") val shiftsLeftOpen: Int,
    // Nullable; null when the response omits them.
    @SerializedName("shortages_to_settle") val shortagesToSettle: TodayShortages? = null,
    @SerializedName("shops_to_approve") val shopsToApprove: Int? = null,
    @SerializedName("cash_with_salesmen") val cashWithSalesmen: Double? = null
)
