/*
 * One ledger row with debit and credit amounts; id may be null.
 */
package com.galdavio.pos.data.remote

data class TbLedgerDto(val id: String?, val name: String, val debit: Double, val credit: Double)
