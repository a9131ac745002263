package com.galdavio.pos.ui.field

import com.galdavio.pos.data.remote.FieldCollectionsDto
import com.galdavio.pos.data.remote.GrowthApi
import retrofit2.Response
import java.time.LocalDate

/** Collections from the given week start up to today. */
suspend fun GrowthApi.loadCashWeek(week: LocalDate): Response<FieldCollectionsDto> =
    fieldCollections(week.toString(), LocalDate.now().toString())
