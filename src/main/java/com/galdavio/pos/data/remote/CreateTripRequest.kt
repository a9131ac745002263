/*
 * Defines the JSON body for creating a trip that groups the listed invoices.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Only driverId is nullable, and every other field must be supplied.
 */
data class CreateTripRequest(
    @SerializedName("branch_id")
    val branchId: String,
    val date: String,
    val route: String,
    val vehicle: String,
    val salesman: String,
    @SerializedName("driver_id")
    val driverId: String?,
    @SerializedName("invoice_ids")
    val invoiceIds: List<String>
)
