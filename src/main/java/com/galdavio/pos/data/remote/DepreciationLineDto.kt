/*
 * One depreciation amount for an asset over a from-to span.
 */
package com.galdavio.pos.data.remote

data class DepreciationLineDto(
    val asset: String,
    val from: String,
    val to: String,
    val amount: Double,
)
