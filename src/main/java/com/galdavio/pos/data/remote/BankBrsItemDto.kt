package com.galdavio.pos.data.remote

/** One line item of a bank reconciliation statement. */
data class BankBrsItemDto(
    val date: String? = null,
    val number: String? = null,
    val narration: String? = null,
    val description: String? = null,
    val reference: String? = null,
    val amount: Double = 0.0,
)
