/*
 * Records a depreciation run's id, upto value, voucher, total and undone flag.
 */
package com.galdavio.pos.data.remote

data class DepreciationRunDto(
    val id: String,
    val upto: String,
    val voucher: String,
    val undone: Boolean,
    val total: Double,
)
