package com.galdavio.pos.ui.field

import com.galdavio.pos.data.remote.FieldShopDto
import com.galdavio.pos.data.remote.FieldVisitDto
import com.galdavio.pos.data.remote.GrowthApi
import retrofit2.Response

/** Look up the visits for a shop. */
suspend fun GrowthApi.findVisit(shop: FieldShopDto): Response<List<FieldVisitDto>> =
    fieldVisits(null, null, null, shop.id)
