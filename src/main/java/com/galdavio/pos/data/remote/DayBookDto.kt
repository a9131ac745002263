package com.galdavio.pos.data.remote

// ─── Daybook ────────────────────────────────────────────────────────────────

data class DayBookDto(
    val from: String?,
    val to: String?,
    val vouchers: List<DayBookVoucherDto>,
)
