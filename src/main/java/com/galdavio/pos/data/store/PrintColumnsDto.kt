/*
 * Nullable on/off flags for five bill columns; null means unset.
 */
package com.galdavio.pos.data.store

data class PrintColumnsDto(
    val hsn: Boolean? = null,
    val mrp: Boolean? = null,
    val discount: Boolean? = null,
    val batch: Boolean? = null,
    val unit: Boolean? = null
)
