package com.galdavio.pos

import android.content.Context
import com.galdavio.pos.data.local.PosDatabase
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.store.CustomFieldStore
import com.galdavio.pos.data.store.PricingStore
import com.galdavio.pos.data.store.StoreProfile
import com.galdavio.pos.ui.components.refreshCatalog
import com.galdavio.pos.ui.khata.refreshPartyCache

/**
 * Fill the offline cache for selling: the store profile, this branch's catalog, the parties, price
 * lists and schemes, and custom fields. Each step is best-effort and keeps what it had on failure.
 */
suspend fun warmUpCache(appContext: Context) {
    StoreProfile.refresh(ApiClient.service)
    refreshCatalog(appContext)
    refreshPartyCache(PosDatabase.getDatabase(appContext))
    PricingStore.refresh(ApiClient.growth())
    CustomFieldStore.refresh()
}
