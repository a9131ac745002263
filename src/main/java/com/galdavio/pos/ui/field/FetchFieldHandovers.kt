/*
 * Returns the raw Retrofit response of the API's field handover list call.
 */
package com.galdavio.pos.ui.field

import com.galdavio.pos.data.remote.FieldHandoverDto
import com.galdavio.pos.data.remote.GrowthApi
import retrofit2.Response

suspend fun fetchFieldHandovers(api: GrowthApi): Response<List<FieldHandoverDto>> = api.fieldHandovers()
