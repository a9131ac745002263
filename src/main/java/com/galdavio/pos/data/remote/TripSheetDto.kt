package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/** A trip's loading sheet with its bills, totals and settlement figures. */
data class TripSheetDto(
    val trip: TripDto,
    val items: List<TripItemDto> = emptyList(),
    val bills: List<TripStopDto> = emptyList(),
    val totals: TripTotalsDto = TripTotalsDto(),
    /** Counts per outcome kind. */
    val outcomes: Map<String, Int> = emptyMap(),
    val collected: TripCollectedDto = TripCollectedDto(),
    @SerializedName("credit_given") val creditGiven: Double = 0.0,
    @SerializedName("returned_value") val returnedValue: Double = 0.0,
    @SerializedName("cash_short") val cashShort: Double = 0.0,
)
