package com.galdavio.pos.data.remote

/** A row with an amount per column and its total. */
data class ColumnRowDto(
    val id: String? = null,
    val name: String,
    val amounts: List<Double>,
    val total: Double = 0.0,
)
