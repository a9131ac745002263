/*
 * Request body carrying returned lines, a reason and a settlement choice.
 */
package com.galdavio.pos.data.remote

data class PurchaseReturnRequest(
    val items: List<PurchaseReturnLine>,
    val reason: String,
    val settlement: String,
    val date: String? = null,
    val kind: String? = null,
)
