/*
 * Holds one challan decoded by Gson, with snake_case JSON keys mapped to camelCase properties
 * through SerializedName, and each line item reusing OrderLineDto.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * The value and the dates are Strings, so callers parse them; dueBackOn is the only nullable
 * property, and the last five have defaults.
 */
data class ChallanDto(
    val id: String,
    val number: String,
    val party: String,
    @SerializedName("party_name") val partyName: String,
    val branch: String,
    @SerializedName("branch_name") val branchName: String,
    @SerializedName("challan_date") val challanDate: String,
    val purpose: String,
    @SerializedName("purpose_label") val purposeLabel: String,
    val status: String,
    @SerializedName("vehicle_number") val vehicleNumber: String,
    val value: String,
    val items: List<OrderLineDto>,
    @SerializedName("transporter_name") val transporterName: String = "",
    @SerializedName("lr_number") val lrNumber: String = "",
    @SerializedName("due_back_on") val dueBackOn: String? = null,
    @SerializedName("is_interstate") val isInterstate: Boolean = false,
)
