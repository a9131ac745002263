package com.galdavio.pos.ui.orders

import com.galdavio.pos.data.remote.GrowthApi
import com.galdavio.pos.data.remote.PurchaseOrderDto

/** Applies a PO status change. */
internal suspend fun setPoStatus(
    api: GrowthApi,
    po: PurchaseOrderDto,
    status: String
) = api.setPurchaseOrderStatus(po.id, mapOf("status" to status))
