/*
 * One group with its nature, its ledger rows, and its own debit and credit figures.
 */
package com.galdavio.pos.data.remote

data class TbGroupDto(val group: String, val nature: String, val ledgers: List<TbLedgerDto>, val debit: Double, val credit: Double)
