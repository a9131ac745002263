package com.galdavio.pos.data.remote

/**
 * Staff checks payload: shop-level figures keyed by name, plus the
 * per-salesman entries.
 */
data class StaffChecks(
    val shop: Map<String, String> = emptyMap(),
    val staff: List<StaffCheck> = emptyList()
)
