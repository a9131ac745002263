package com.galdavio.pos.data.remote

/**
 * Result of a settlement: the created voucher plus the [waiting] settlements.
 */
data class SettlementResultDto(
    val voucher: SettlementVoucherDto? = null,
    val waiting: SettlementsDto? = null,
)
