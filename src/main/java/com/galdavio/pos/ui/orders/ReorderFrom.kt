package com.galdavio.pos.ui.orders

import com.galdavio.pos.data.remote.GrowthApi
import com.galdavio.pos.data.remote.PurchaseOrderDto
import com.galdavio.pos.data.store.DeviceBranch
import retrofit2.Response

/** Purchase orders from reorder levels for this device's branch. */
internal suspend fun GrowthApi.reorderFrom(): Response<List<PurchaseOrderDto>> =
    purchaseOrdersFromReorder(mapOf("branch_id" to DeviceBranch.id))
