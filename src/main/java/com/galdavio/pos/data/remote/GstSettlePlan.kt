/*
 * Holds a GST settlement plan as read from JSON: set-off lines, cash heads, reverse-charge and
 * total cash, difference messages and voucher lists.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable and defaults to null, so an absent key stays null.
 */
data class GstSettlePlan(
    val setoff: List<GstSetoffLine>? = null,
    val cash: GstHeads4? = null,
    @SerializedName("reverse_charge_cash") val reverseChargeCash: Double? = null,
    @SerializedName("total_cash") val totalCash: Double? = null,
    val differences: List<String>? = null,
    val settled: List<GstSettledVoucher>? = null,
    val vouchers: List<GstSettledVoucher>? = null
)
