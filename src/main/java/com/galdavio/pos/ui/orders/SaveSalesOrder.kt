package com.galdavio.pos.ui.orders

import com.galdavio.pos.data.remote.GrowthApi

/** Creates a sales order, or updates the one being edited. */
internal suspend fun saveSalesOrder(
    api: GrowthApi,
    editingId: String?,
    body: Map<String, Any?>
) = if (editingId == null) api.createSalesOrder(body)
    else api.changeSalesOrder(editingId, body)
