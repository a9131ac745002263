package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

// ── Table 4 — B2B invoice detail ──────────────────────────────────────────

data class Gstr1Table4Response(
    @SerializedName("b2b_invoices") val b2bInvoices: List<Gstr1B2bItem>,
    val summary: Gstr1B2bSummary,
)
