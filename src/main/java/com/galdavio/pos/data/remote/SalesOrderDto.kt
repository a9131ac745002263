package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

// A sales order as returned by the backend.
data class SalesOrderDto(
    val id: String,
    val number: String,
    val party: String,
    @SerializedName("party_name") val partyName: String,
    @SerializedName("party_phone") val partyPhone: String?,
    val reference: String? = null,
    @SerializedName("salesman_name") val salesmanName: String? = null,
    val branch: String,
    @SerializedName("branch_name") val branchName: String,
    @SerializedName("order_date") val orderDate: String,
    @SerializedName("delivery_date") val deliveryDate: String?,
    // Kept as the raw status string rather than parsed into an enum here.
    val status: String,
    val notes: String,
    val items: List<OrderLineDto>,
    val source: String? = null,
    val stage: String? = null,
    val fulfilment: String? = null,
    @SerializedName("contact_name") val contactName: String? = null,
    @SerializedName("contact_phone") val contactPhone: String? = null,
    @SerializedName("delivery_address") val deliveryAddress: String? = null,
    @SerializedName("delivery_pincode") val deliveryPincode: String? = null,
    // Amounts are kept as raw wire strings.
    @SerializedName("delivery_fee") val deliveryFee: String? = null,
    @SerializedName("estimated_total") val estimatedTotal: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
)
