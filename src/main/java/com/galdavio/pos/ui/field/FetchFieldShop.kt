/*
 * Requests one field shop by id and returns the raw Retrofit response.
 */
package com.galdavio.pos.ui.field

import com.galdavio.pos.data.remote.FieldShopDto
import com.galdavio.pos.data.remote.GrowthApi
import retrofit2.Response

suspend fun fetchFieldShop(api: GrowthApi, id: String): Response<FieldShopDto> = api.fieldShop(id)
