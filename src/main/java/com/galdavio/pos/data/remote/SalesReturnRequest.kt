/*
 * Builds the body of a sales return request. It can carry goods lines with quantities, value lines
 * with amounts, or both, along with the refund mode and reason. Date, kind and a client id are
 * optional, and the JSON keys come from the SerializedName annotations.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName
import com.galdavio.pos.data.store.DeviceBranch

/**
 * refundMode defaults to CASH. counterId defaults to DeviceBranch.counterId, which is read each
 * time an instance is built, so a request built earlier keeps the value it had then.
 */
data class SalesReturnRequest(
    @SerializedName("refund_mode")
    val refundMode: String = "CASH",
    @SerializedName("reason")
    val reason: String,
    // Goods return lines: [{invoice_item_id, quantity}].
    @SerializedName("items")
    val items: List<SalesReturnItemRequest>? = null,
    val date: String? = null,
    @SerializedName("counter_id")
    val counterId: String? = DeviceBranch.counterId,
    val kind: String? = null,
    // Value return lines: [{invoice_item_id, amount}]
    @SerializedName("value_items")
    val valueItems: List<SalesReturnValueItem>? = null,
    // Client-generated id for the request
    @SerializedName("client_uuid")
    val clientUuid: String? = null,
)
