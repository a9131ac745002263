/*
 * Request body for a bank settlement; Gson writes clientUuid under the key client_uuid, and it
 * defaults to null.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class BankSettlementRequest(
    val kind: String,
    val fee: String,
    @SerializedName("client_uuid") val clientUuid: String? = null,
)
