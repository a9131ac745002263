/*
 * Lists depreciation lines alongside a total that is stored here, not summed.
 */
package com.galdavio.pos.data.remote

data class DepreciationPreviewDto(
    val lines: List<DepreciationLineDto>,
    val total: Double,
)
