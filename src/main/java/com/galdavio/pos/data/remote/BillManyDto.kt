package com.galdavio.pos.data.remote

/** One "Bill all" outcome: which were billed and which were skipped. */
data class BillManyDto(
    val billed: List<BilledDto> = emptyList(),
    val skipped: List<SkippedDto> = emptyList(),
)
