/*
 * Requests purchase invoices with the "DRAFT" argument and returns the raw Retrofit Response, so
 * the caller must check for success and unwrap the paginated body.
 */
package com.galdavio.pos.ui.backoffice

import com.galdavio.pos.data.remote.PaginatedResponse
import com.galdavio.pos.data.remote.PurchaseInvoiceResponse

import retrofit2.Response

class PurchaseInvoiceDraftsLoader(
    private val viewModel: BackOfficeViewModel,
) {
    suspend fun load(): Response<PaginatedResponse<PurchaseInvoiceResponse>> =
        viewModel.apiService.getPurchaseInvoices("DRAFT")
}
