/*
 * Holds one editable row that pairs a cached product with its text-entry fields.
 */
package com.galdavio.pos.ui.backoffice

import com.galdavio.pos.data.local.entities.ProductCacheEntity
import java.util.UUID

/**
 * Each instance gets a random key, which copy() keeps, so two rows for the same product stay
 * distinct.
 */
data class GrnLine(
    val key: String = UUID.randomUUID().toString(),
    val product: ProductCacheEntity,
    val qty: String = "1",
    val rate: String = "",
    val batch: String = "",
    val expiry: String = "",
)
