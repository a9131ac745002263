/*
 * Returns the raw Retrofit response of the GSTR-3B summary call for the from and to values.
 */
package com.galdavio.pos.ui.backoffice

import com.galdavio.pos.data.remote.Gstr3bResponse
import retrofit2.Response

internal suspend fun BackOfficeViewModel.fetchGstr3bSummary(from: String, to: String): Response<Gstr3bResponse> =
    apiService.getGstr3bSummary(from, to)
