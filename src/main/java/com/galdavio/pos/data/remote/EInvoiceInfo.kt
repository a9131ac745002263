/*
 * Holds e-invoice acknowledgement fields that Gson maps from snake_case keys; irn is required, and
 * only ackDate is nullable.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class EInvoiceInfo(
    val irn: String,
    @SerializedName("ack_no") val ackNo: String = "",
    @SerializedName("ack_date") val ackDate: String? = null,
    @SerializedName("signed_qr_code") val signedQrCode: String = ""
)
