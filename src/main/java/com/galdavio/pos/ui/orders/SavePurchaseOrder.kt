package com.galdavio.pos.ui.orders

import com.galdavio.pos.data.remote.GrowthApi

/** Creates a purchase order, or updates the one being edited. */
internal suspend fun savePurchaseOrder(
    api: GrowthApi,
    editingId: String?,
    body: Map<String, Any?>
) = if (editingId == null) api.createPurchaseOrder(body)
    else api.changePurchaseOrder(editingId, body)
