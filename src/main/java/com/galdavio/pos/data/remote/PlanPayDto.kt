/*
 * Payment details for a chosen plan and period, with the amount, a note and a UPI link to pay
 * through.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class PlanPayDto(
    val plan: String, val code: String = "", val extra: Int = 0,
    val period: String, val amount: String, val note: String,
    @SerializedName("upi_link") val upiLink: String,
)
