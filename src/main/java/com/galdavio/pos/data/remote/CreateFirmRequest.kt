/*
 * Request body for creating a firm; SerializedName sends tradeName and stateCode as snake_case
 * keys.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class CreateFirmRequest(
    val name: String,
    @SerializedName("trade_name") val tradeName: String,
    val gstin: String,
    @SerializedName("state_code") val stateCode: String,
    val phone: String,
    val address: String
)
