/*
 * Holds matched, unmatched and ignored counts as plain integers.
 */
package com.galdavio.pos.data.remote

data class BankCountsDto(val matched: Int, val unmatched: Int, val ignored: Int)
