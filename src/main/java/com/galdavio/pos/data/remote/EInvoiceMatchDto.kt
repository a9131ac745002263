/*
 * Pairs an invoice with its irn or an error; every field is nullable.
 */
package com.galdavio.pos.data.remote

data class EInvoiceMatchDto(
    val invoice: String?,
    val irn: String?,
    val error: String?,
)
