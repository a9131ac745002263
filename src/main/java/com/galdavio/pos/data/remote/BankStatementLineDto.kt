/*
 * One bank statement line as decoded from JSON, where the balance and the matched entry may be
 * null.
 */
package com.galdavio.pos.data.remote

data class BankStatementLineDto(
    val id: String,
    val date: String,
    val description: String,
    val reference: String,
    val amount: Double,
    val balance: Double?,
    val status: String,
    val matched: BankMatchedDto?,
)
