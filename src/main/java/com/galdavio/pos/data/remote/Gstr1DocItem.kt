package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

// ── Invoice Series (Table 13 — Docs Issued) ───────────────────────────────

data class Gstr1DocItem(
    val from: String = "",
    val to: String = "",
    @SerializedName("series_code") val seriesCode: String,
    @SerializedName("doc_type") val docType: String,
    @SerializedName("from_serial") val fromSerial: Int,
    @SerializedName("to_serial") val toSerial: Int,
    @SerializedName("total_count") val totalCount: Int,
    @SerializedName("cancelled_count") val cancelledCount: Int,
    @SerializedName("net_issued") val netIssued: Int,
)
