package com.galdavio.pos.ui.components

import android.content.Context
import androidx.room.withTransaction

import com.galdavio.pos.data.local.PosDatabase
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.ProductCacheItemDto
import com.galdavio.pos.data.remote.toCacheEntity
import com.galdavio.pos.data.store.DeviceBranch
import java.math.BigDecimal

suspend fun refreshCatalog(context: Context) {
    refreshCatalog(PosDatabase.getDatabase(context))
}

// Replaces the local product cache with the branch's catalog; failures are ignored.
suspend fun refreshCatalog(db: PosDatabase) {
    try {
        val api = ApiClient.service
        // A missing body or product list returns before anything is deleted, leaving the current
        // cache in place.
        val resp = api.exportProductCache(DeviceBranch.id).body() ?: return
        val entities = resp.products?.map(ProductCacheItemDto::toCacheEntity) ?: return
        // Delete and insert run as one transaction, so readers never see an empty cache, and a
        // failed insert keeps the old rows.
        db.withTransaction {
            db.productCacheDao().deleteAll()
            db.productCacheDao().upsertAll(entities)
        }
    } catch (e: Exception) { }
}

// Zero gives an empty string; other values drop trailing zeros.
private fun plain(v: Double) =
    if (v == 0.0) "" else BigDecimal.valueOf(v).stripTrailingZeros().toPlainString()
