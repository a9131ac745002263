/*
 * Holds one opening bill sent to the server: amount is a String, and due_date defaults to empty.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class OpeningBillRequest(
    @SerializedName("reference_key") val referenceKey: String,
    val number: String,
    val date: String,
    @SerializedName("due_date") val dueDate: String = "",
    val amount: String,
)
