package com.galdavio.pos.ui.backoffice

import com.galdavio.pos.data.local.entities.ProductCacheEntity

// A product line with quantity, batch and expiry
private data class RLine(
    val product: ProductCacheEntity? = null,   // null until a product is picked
    val qty:     String = "",
    val batch:   String = "",
    val expiry:  String = "",
)
