/*
 * Counts the items a bulk change updated; failed is an empty list when the constructor omits it.
 */
package com.galdavio.pos.data.remote

data class BulkChangeResult(
    val updated: Int,
    val failed: List<BulkChangeFailure> = emptyList(),
)
