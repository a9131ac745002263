/*
 * Splits results into three lists, where matched and rejected share one element type.
 */
package com.galdavio.pos.data.remote

data class EInvoiceResultDto(
    val matched: List<EInvoiceMatchDto>,
    val unmatched: List<EInvoiceUnmatchedDto>,
    val rejected: List<EInvoiceMatchDto>,
)
