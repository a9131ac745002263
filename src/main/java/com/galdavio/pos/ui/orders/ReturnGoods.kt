/*
 * Returns goods on a challan, keyed by its id.
 */
package com.galdavio.pos.ui.orders

import com.galdavio.pos.data.remote.ChallanDto
import com.galdavio.pos.data.remote.GrowthApi
import retrofit2.Response

/**
 * Unparseable, zero or negative quantities are dropped; the rest go as their original strings.
 */
internal suspend fun GrowthApi.returnGoods(c: ChallanDto, qty: Map<String, String>): Response<ChallanDto> =
    challanReturn(
        c.id,
        mapOf(
            "items" to qty.filterValues { (it.toDoubleOrNull() ?: 0.0) > 0 }
                .map { (id, q) -> mapOf("item_id" to id, "quantity" to q) }
        )
    )
