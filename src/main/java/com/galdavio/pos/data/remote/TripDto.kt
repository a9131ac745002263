package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

// ── Models ─────────────────────────────────────────────────────────────────

data class TripDto(
    val id: String,
    @SerializedName("number") val number: String,
    @SerializedName("date") val date: String,
    @SerializedName("route") val route: String = "",
    @SerializedName("vehicle") val vehicle: String = "",
    @SerializedName("driver") val driver: String = "",
    @SerializedName("salesman") val salesman: String = "",
    @SerializedName("status") val status: String,
    @SerializedName("status_label") val statusLabel: String = "",
    @SerializedName("branch") val branch: String = "",
    @SerializedName("branch_id") val branchId: String = "",
    @SerializedName("driver_id") val driverId: String? = null,
    @SerializedName("bills") val bills: Int? = null,
    @SerializedName("amount") val amount: Double? = null,
    @SerializedName("collected") val collected: Double? = null,
    @SerializedName("cash_handed_over") val cashHandedOver: Double? = null,
)
