/*
 * Advance result with id, a Double amount and an optional nested ReceiptDto.
 */
package com.galdavio.pos.data.remote

data class AdvanceResultDto(
    val id: String,
    val amount: Double,
    val receipt: ReceiptDto? = null
)
