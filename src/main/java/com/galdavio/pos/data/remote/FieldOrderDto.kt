package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/** A sales order. */
data class FieldOrderDto(
    val id: String,
    val number: String? = null,
    val party: String? = null,
    @SerializedName("party_name") val retailerName: String? = null,
    @SerializedName("party_phone") val partyPhone: String? = null,
    @SerializedName("order_date") val createdAt: String? = null,
    @SerializedName("delivery_date") val deliveryDate: String? = null,
    val status: String? = null,
    @SerializedName("status_label") val statusLabel: String? = null,
    val notes: String? = null,
    val items: List<FieldOrderLine>? = null,
    val total: Double? = null,
    /** Customer-facing total; preferred over [total] when present. */
    @SerializedName("grand_total") val grandTotal: Double? = null,
    /** The visit that produced this order, if any. */
    @SerializedName("visit_id") val visitId: String? = null,
    /** Taken offline and not yet on the server. */
    @SerializedName("pending_sync") val pendingSync: Boolean = false,
) {
    /** Display amount: [grandTotal], or [total] when absent. */
    val totalAmount: Double? get() = grandTotal ?: total
}
