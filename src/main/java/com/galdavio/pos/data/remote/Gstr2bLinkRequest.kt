/*
 * Gson-mapped request body carrying an optional purchase id and purchase return id.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class Gstr2bLinkRequest(
    @SerializedName("purchase_id")
    val purchaseId: String? = null,
    @SerializedName("purchase_return_id")
    val purchaseReturnId: String? = null
)
