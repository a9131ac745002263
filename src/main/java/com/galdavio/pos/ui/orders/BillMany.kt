package com.galdavio.pos.ui.orders

import com.galdavio.pos.data.remote.BillManyDto
import com.galdavio.pos.data.remote.GrowthApi
import retrofit2.Response

/** Bill several challans or sales orders in one call. */
internal suspend fun GrowthApi.billMany(
    challans: Boolean, body: Map<String, Any>,
): Response<BillManyDto> =
    if (challans) billChallans(body) else billSalesOrders(body)
