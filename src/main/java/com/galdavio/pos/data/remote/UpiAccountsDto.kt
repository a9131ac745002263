/*
 * Wraps the UPI account list with the shop name, both defaulting to empty.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class UpiAccountsDto(
    val accounts: List<UpiAccountDto> = emptyList(),
    @SerializedName("shop_name") val shopName: String = "",
)
