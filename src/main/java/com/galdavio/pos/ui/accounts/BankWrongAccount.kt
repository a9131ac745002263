/*
 * Holds a ledger id, a content string and a message together.
 */
package com.galdavio.pos.ui.accounts

data class BankWrongAccount(
    val ledgerId: String,
    val content: String,
    val message: String,
)
