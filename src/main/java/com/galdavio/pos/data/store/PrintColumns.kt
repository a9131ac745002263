package com.galdavio.pos.data.store

// Which optional columns appear on a printed bill. By default all are
// shown except MRP.
data class PrintColumns(
    val hsn: Boolean = true,
    val mrp: Boolean = false,
    val discount: Boolean = true,
    val batch: Boolean = true,
    val unit: Boolean = true,
)
