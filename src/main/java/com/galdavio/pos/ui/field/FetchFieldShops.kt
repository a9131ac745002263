/*
 * Lists field shops, sending the view model's trimmed search text as the optional query and
 * returning the unparsed response.
 */
package com.galdavio.pos.ui.field

import com.galdavio.pos.data.remote.FieldShopDto
import com.galdavio.pos.data.remote.GrowthApi
import retrofit2.Response

suspend fun FieldViewModel.fetchFieldShops(api: GrowthApi): Response<List<FieldShopDto>> {
    // A blank search means no filter.
    val q = shopQuery.trim().takeIf { it.isNotBlank() }
    return api.fieldShops(q)
}
