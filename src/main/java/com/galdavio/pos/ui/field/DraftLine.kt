/*
 * Holds one draft order line whose unit, quantity and discount live in Compose snapshot state, so
 * assigning them recomposes any UI reading them, while the product stays fixed.
 */
package com.galdavio.pos.ui.field

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.galdavio.pos.data.local.entities.ItemUnit
import com.galdavio.pos.data.local.entities.ProductCacheEntity

/** One editable line of a draft order, backed by Compose state. */
class DraftLine(
    val product: ProductCacheEntity,
    unit: ItemUnit?,
    quantity: Double,
    discount: String = ""
) {
    var unit: ItemUnit? by mutableStateOf(unit)
    var quantity: Double by mutableStateOf(quantity)
    var discount: String by mutableStateOf(discount)
}
