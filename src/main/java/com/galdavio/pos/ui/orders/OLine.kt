package com.galdavio.pos.ui.orders

import com.galdavio.pos.data.local.entities.ItemUnit
import com.galdavio.pos.data.local.entities.ProductCacheEntity

/** An editable order line; [factor] is the factor of [unit], or 1 when no unit is set. */
internal data class OLine(
    val product: ProductCacheEntity,
    val unit: ItemUnit?,
    val qty: String,
    val rate: String = "",
    val disc: String = "",
    val gst: String = "",
) {
    /**
     * A line without a unit falls back to 1.0, so multiplying by factor leaves the quantity
     * unchanged.
     */
    val factor: Double get() = unit?.factor ?: 1.0
}
