package com.galdavio.pos.ui.billing

import androidx.room.withTransaction
import com.galdavio.pos.data.local.entities.ProductCacheEntity

/**
 * Replaces the local product cache in one transaction: the write half of
 * catalog sync.
 */
internal suspend fun BillingViewModel.writeProductCache(products: List<ProductCacheEntity>) {
    // Delete and upsert share one transaction, so readers never see the emptied cache alone; an
    // empty list leaves it empty.
    database.withTransaction {
        database.productCacheDao().deleteAll()
        database.productCacheDao().upsertAll(products)
    }
}
