/*
 * Holds one stock transfer between two branches as Gson decodes it from JSON, mapping snake_case
 * keys through SerializedName and nesting its lines as TransferItemDto objects.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Value and dates stay as raw strings, and only receivedDate and createdByName are declared
 * nullable.
 */
data class TransferDto(
    val id: String,
    @SerializedName("challan_number") val challanNumber: String,
    @SerializedName("from_branch") val fromBranch: String,
    @SerializedName("to_branch") val toBranch: String,
    @SerializedName("from_branch_name") val fromBranchName: String,
    @SerializedName("to_branch_name") val toBranchName: String,
    val status: String,
    @SerializedName("transfer_date") val transferDate: String,
    @SerializedName("received_date") val receivedDate: String?,
    val value: String,
    @SerializedName("vehicle_number") val vehicleNumber: String,
    @SerializedName("created_by_name") val createdByName: String?,
    val notes: String,
    val items: List<TransferItemDto>,
)
