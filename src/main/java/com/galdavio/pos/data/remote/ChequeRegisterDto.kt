package com.galdavio.pos.data.remote

/** The cheque register: every cheque row plus the summary counts. */
data class ChequeRegisterDto(
    val cheques: List<ChequeDto>,
    val summary: ChequeSummaryDto
)
