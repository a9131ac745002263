/*
 * Holds an HSN purchase report as rows, an optional total row and problem messages.
 */
package com.galdavio.pos.data.remote

data class PurchaseHsnReport(
    val rows: List<PurchaseHsnRow> = emptyList(),
    val total: PurchaseHsnRow? = null,
    val problems: List<String> = emptyList(),
)
