package com.galdavio.pos.ui.field

import com.galdavio.pos.data.remote.FieldVisitDto
import com.galdavio.pos.data.remote.GrowthApi
import retrofit2.Response

/** The check-in call. */
suspend fun GrowthApi.checkIn(body: Map<String, Any?>): Response<FieldVisitDto> =
    fieldCheckIn(body)
