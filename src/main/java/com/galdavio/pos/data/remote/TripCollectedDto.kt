package com.galdavio.pos.data.remote

// ── Models ─────────────────────────────────────────────────────────────────

/** Amounts collected against a trip, by payment mode, plus the total. */
data class TripCollectedDto(
    val cash: Double = 0.0,
    val upi: Double = 0.0,
    val cheque: Double = 0.0,
    val total: Double = 0.0,
)
