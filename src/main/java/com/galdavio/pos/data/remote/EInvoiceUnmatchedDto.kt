/*
 * Pairs a reason with a nullable document number read from doc_no.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class EInvoiceUnmatchedDto(
    @SerializedName("doc_no") val docNo: String?,
    val reason: String,
)
