package com.galdavio.pos.data.remote

/**
 * Voucher created by a settlement; either field is null when absent.
 */
data class SettlementVoucherDto(
    /** The created voucher's id. */
    val id: String? = null,
    /** User-visible reference number of the voucher. */
    val number: String? = null,
)
