package com.galdavio.pos.data.remote

/**
 * Product cache response: item count and the cached products.
 */
data class ProductCacheResponse(
    val count: Int,
    val products: List<ProductCacheItemDto>,
)
