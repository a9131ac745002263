package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * One salesman's entry in the staff checks payload. Money figures arrive as
 * strings; counts are plain ints. `flags` are reason keys for this person.
 */
data class StaffCheck(
    @SerializedName("user_id") val userId: String,
    val name: String = "",
    val role: String = "",
    val bills: Int = 0,
    val sales: String = "0",
    @SerializedName("cancelled_bills") val cancelledBills: Int = 0,
    @SerializedName("cancelled_value") val cancelledValue: String = "0",
    val returns: Int = 0,
    @SerializedName("returns_value") val returnsValue: String = "0",
    @SerializedName("cash_refunds") val cashRefunds: String = "0",
    @SerializedName("discount_lines") val discountLines: Int = 0,
    @SerializedName("discount_value") val discountValue: String = "0",
    @SerializedName("price_overrides") val priceOverrides: Int = 0,
    @SerializedName("shifts_closed") val shiftsClosed: Int = 0,
    @SerializedName("shifts_short") val shiftsShort: Int = 0,
    @SerializedName("drawer_short") val drawerShort: String = "0",
    @SerializedName("wrong_pins") val wrongPins: Int = 0,
    @SerializedName("count_shortage") val countShortage: String = "0",
    val flags: List<String> = emptyList()
)
