package com.galdavio.pos.data.remote

/** A salesman's day. */
data class FieldTodayDto(
    val date: String? = null,
    val salesman: FieldWho? = null,
    val beats: List<FieldBeatToday>? = null,
    val totals: FieldTotals? = null,
)
