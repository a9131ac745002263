/*
 * Groups expiring lots under one vendor, where vendorId may be null but vendorName is required.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class ExpiryGroup(
    @SerializedName("vendor_id") val vendorId: String?,
    @SerializedName("vendor_name") val vendorName: String,
    val lots: List<ExpiryLot>
)
