package com.galdavio.pos.ui.field

import com.galdavio.pos.data.remote.FieldCollectionsDto
import com.galdavio.pos.data.remote.GrowthApi
import retrofit2.Response

/** Collections with the API's default date range. */
suspend fun GrowthApi.loadCash(): Response<FieldCollectionsDto> =
    fieldCollections()
