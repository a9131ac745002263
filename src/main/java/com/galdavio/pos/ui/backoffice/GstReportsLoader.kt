/*
 * Starts four GST report requests for one from/to period at once and bundles their results into
 * one GstResponses. Three calls go straight to the view model's API service, while
 * fetchGstr3bSummary goes through the view model itself.
 */
package com.galdavio.pos.ui.backoffice

import com.galdavio.pos.data.remote.Gstr1Table12Response
import com.galdavio.pos.data.remote.Gstr1Table13Response
import com.galdavio.pos.data.remote.Gstr1Table4Response
import com.galdavio.pos.data.remote.Gstr3bResponse

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

import retrofit2.Response

internal class GstReportsLoader(
    private val viewModel: BackOfficeViewModel,
    private val from: String,
    private val to: String,
) {
    // 4 independent GST reports — fan out, then await them in order.
    suspend fun load(): GstResponses<
        Response<Gstr1Table12Response>,
        Response<Gstr1Table13Response>,
        Response<Gstr1Table4Response>,
        Response<Gstr3bResponse>,
    > = coroutineScope {
        // Inside coroutineScope, if any request throws, the other requests are cancelled and load
        // rethrows, so a partial GstResponses is never built.
        val t12 = async { viewModel.apiService.getGstr1Table12(from, to) }
        val t13 = async { viewModel.apiService.getGstr1Table13(from, to) }
        val t4 = async { viewModel.apiService.getGstr1Table4(from, to) }
        val g3b = async { viewModel.fetchGstr3bSummary(from, to) }
        GstResponses(
            t12.await(),
            t13.await(),
            t4.await(),
            g3b.await(),
        )
    }
}
