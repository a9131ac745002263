/*
 * Holds a vendor lookup decoded by Gson from snake_case JSON keys; every field is nullable and
 * defaults to null when absent.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class LastVendorResponse(
    @SerializedName("vendor_id") val vendorId: String? = null,
    @SerializedName("vendor_name") val vendorName: String? = null,
    @SerializedName("bill_number") val billNumber: String? = null,
    @SerializedName("unit_price") val unitPrice: Double? = null,
    @SerializedName("tax_rate") val taxRate: Double? = null
)
