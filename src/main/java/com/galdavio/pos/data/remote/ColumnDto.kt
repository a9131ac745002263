package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

// ── Column Statements (multi-column P&L/BS) ──

/** A column, optionally bounded by [from]/[to] and tied to a cost centre. */
data class ColumnDto(
    val label: String,
    val from: String? = null,
    val to: String? = null,
    @SerializedName("cost_centre") val costCentre: String? = null,
)
