package com.galdavio.pos.data.remote

/**
 * Counter review payload: `{ "counters": [ ... ] }`.
 */
data class CounterReviewResponseDto(
    val counters: List<CounterReviewRowDto> = emptyList()
)
