package com.galdavio.pos.data.remote

/** A conversion order: the rows used and the rows made. */
data class ConversionDto(
    val id: String,
    val number: String,
    val date: String,
    val notes: String = "",
    val used: List<ConversionRowDto> = emptyList(),
    val made: List<ConversionRowDto> = emptyList(),
    val cost: Double? = null
)
