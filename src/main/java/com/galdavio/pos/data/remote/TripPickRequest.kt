/*
 * Body for picking a trip item; every field is optional, and quantity is sent as a string.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class TripPickRequest(
    @SerializedName("key") val key: String? = null,
    @SerializedName("quantity") val quantity: String? = null,
    @SerializedName("code") val code: String? = null,
)
