/*
 * Starts requests for draft purchase invoices and for RECEIVED ones at the same time in the
 * caller's scope, and returns both raw responses as a pair, with drafts first.
 */
package com.galdavio.pos.ui.backoffice

import com.galdavio.pos.data.remote.PaginatedResponse
import com.galdavio.pos.data.remote.PurchaseInvoiceResponse

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

import retrofit2.Response

/**
 * Drafts + received history.
 */
class PurchaseInvoicePairLoader internal constructor(private val model: BackOfficeViewModel) {
    internal suspend fun CoroutineScope.load(): Pair<Response<PaginatedResponse<PurchaseInvoiceResponse>>, Response<PaginatedResponse<PurchaseInvoiceResponse>>> {
        val drafts = async { PurchaseInvoiceDraftsLoader(model).load() }
        val history = async { model.apiService.getPurchaseInvoices("RECEIVED") }
        // Both requests are already running at this point, so awaiting drafts first only fixes the
        // order of the pair.
        return drafts.await() to history.await()
    }
}
