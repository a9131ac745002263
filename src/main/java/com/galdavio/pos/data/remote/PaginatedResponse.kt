package com.galdavio.pos.data.remote

// ── Generic paginated response ────────────────────────────────────────────────

data class PaginatedResponse<T>(
    val count: Int,
    val next: String?,
    val previous: String?,
    val results: List<T>,
)
