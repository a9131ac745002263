package com.galdavio.pos.data.remote

/** A recurring entry together with its voucher, if there is one. */
data class RecurringPostDto(
    val entry: RecurringDto,
    val voucher: VoucherDto?,
)
