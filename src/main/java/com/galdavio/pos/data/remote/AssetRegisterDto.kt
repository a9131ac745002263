package com.galdavio.pos.data.remote

/** Server asset register for one year. */
data class AssetRegisterDto(
    val year: String,
    val from: String,
    val to: String,
    val rule: String,
    val rows: List<AssetRowDto>,
    val totals: AssetTotalsDto,
    val runs: List<DepreciationRunDto>,
)
