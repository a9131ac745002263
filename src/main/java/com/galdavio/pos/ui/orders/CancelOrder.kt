/*
 * Cancels a sales order by sending only its id to the API.
 */
package com.galdavio.pos.ui.orders

import com.galdavio.pos.data.remote.GrowthApi
import com.galdavio.pos.data.remote.SalesOrderDto
import retrofit2.Response

internal suspend fun GrowthApi.cancelOrder(dto: SalesOrderDto): Response<SalesOrderDto> =
    cancelSalesOrder(dto.id)
