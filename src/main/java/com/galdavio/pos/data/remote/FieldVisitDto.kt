/*
 * Holds one field visit as read from JSON through Gson: who checked in and when, the party
 * visited, the outcome or no-order reason with its label, a note, a location, and any linked order
 * and receipt.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * SerializedName maps the snake_case JSON keys to these properties. Every field except id is
 * nullable, so a key missing from the JSON leaves that property null.
 */
data class FieldVisitDto(
    val id: String,
    @SerializedName("checked_in_at") val checkedInAt: String? = null,
    @SerializedName("salesman_id") val salesmanId: String? = null,
    val salesman: String? = null,

    @SerializedName("party_id") val partyId: String? = null,
    val party: String? = null,

    val outcome: String? = null,
    @SerializedName("outcome_label") val outcomeLabel: String? = null,
    @SerializedName("no_order_reason") val noOrderReason: String? = null,
    @SerializedName("reason_label") val reasonLabel: String? = null,
    val note: String? = null,

    val lat: Double? = null,
    val lng: Double? = null,
    @SerializedName("map_url") val mapUrl: String? = null,

    @SerializedName("order_id") val orderId: String? = null,
    @SerializedName("order_number") val orderNumber: String? = null,
    @SerializedName("receipt_id") val receiptId: String? = null,
    @SerializedName("receipt_number") val receiptNumber: String? = null,
    @SerializedName("receipt_amount") val receiptAmount: Double? = null,
)
