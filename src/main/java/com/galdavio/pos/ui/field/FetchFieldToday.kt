/*
 * Returns the raw Retrofit response of the API's field-today call.
 */
package com.galdavio.pos.ui.field

import com.galdavio.pos.data.remote.FieldTodayDto
import com.galdavio.pos.data.remote.GrowthApi
import retrofit2.Response

suspend fun fetchFieldToday(api: GrowthApi): Response<FieldTodayDto> = api.fieldToday()
