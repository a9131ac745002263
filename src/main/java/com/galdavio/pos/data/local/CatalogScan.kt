package com.galdavio.pos.data.local

import com.galdavio.pos.data.local.entities.ItemUnit
import com.galdavio.pos.data.local.entities.ProductCacheEntity

/** Producto del catálogo cacheado + (si el scan coincidió con una UNIDAD-DE-COMPRA) la unidad con su
 *  factor, y una cantidad expresada en esa unidad. */
data class CatalogScan(val product: ProductCacheEntity, val quantity: Double = 1.0, val unit: ItemUnit? = null) {
    /** Cantidad en unidades BASE (qty × factor). */
    val baseQuantity get() = quantity * (unit?.factor ?: 1.0)
}
