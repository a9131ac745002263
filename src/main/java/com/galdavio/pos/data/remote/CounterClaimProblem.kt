package com.galdavio.pos.data.remote

/**
 * Structured error body of a counter claim: a [detail] message, an error [code] and the
 * [counters] it refers to.
 */
data class CounterClaimProblem(
    val detail: String,
    val code: String,
    val counters: List<CounterClaimDto> = emptyList()
)
