package com.galdavio.pos.data.remote

/** A subscription payment claim. */
data class PlanClaimDto(
    val id: Long, val plan: String, val period: String, val amount: String,
    val reference: String = "",
)
