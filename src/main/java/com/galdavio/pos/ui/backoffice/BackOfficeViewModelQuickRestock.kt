/*
 * Books a one-line purchase invoice for the chosen product using values from the passed state
 * snapshot. On success it adds the quantity to the cached stock, closes the restock dialog with a
 * message and reloads purchase invoices. The saved flag lets the catch block tell a failure before
 * the server accepted the invoice from one that came after.
 */
package com.galdavio.pos.ui.backoffice

import com.galdavio.pos.data.local.entities.PartyCacheEntity
import com.galdavio.pos.data.local.entities.ProductCacheEntity
import com.galdavio.pos.data.remote.CreatePurchaseInvoiceRequest
import com.galdavio.pos.data.remote.RawPurchaseItemRequest
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.update

/**
 * One-tap stock bump: books a purchase invoice with a single line of the chosen product, then
 * updates the cached stock and reloads the purchase invoices.
 */
internal suspend fun BackOfficeViewModel.postQuickRestock(vendor: PartyCacheEntity, state: BackOfficeUiState, branchId: String, product: ProductCacheEntity) {
    var saved = false
    try {
        // Today's date on the device clock fills both the invoice date and the received date.
        val today = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(java.util.Date())
        val resp = apiService.createPurchaseInvoice(
            CreatePurchaseInvoiceRequest(
                vendorId = vendor.id,
                vendorInvoiceNumber = state.quickRestockBillNo.trim(),
                invoiceDate = today, receivedDate = today,
                branchId = branchId,
                items = listOf(
                    RawPurchaseItemRequest(
                        productId = product.id,
                        quantity = state.quickRestockQty,
                        unitPrice = state.quickRestockPrice,
                        taxRate = state.quickRestockTaxRate
                    )
                ),
                notes = "Quick restock from inventory"
            )
        )
        // An unsuccessful response keeps the dialog open with the error shown and saved still
        // false.
        if (!resp.isSuccessful) { _uiState.update { it.copy(quickRestockError = errorDetail(resp), quickRestockSaving = false) }; return }
        saved = true
        // Reflect the new stock in the local cache right away.
        val newStock = product.currentStock + state.quickRestockQty
        // Builds on the passed product snapshot, so 12 in stock plus 5 restocked writes 17.
        database.productCacheDao().upsertAll(listOf(product.copy(currentStock = newStock)))
        // Closes the restock dialog and clears its product and vendor; the message shows the
        // quantity without trailing zeros.
        _uiState.update {
            it.copy(
                quickRestockProduct = null,
                showQuickRestock = false,
                quickRestockVendor = null,
                quickRestockSaving = false,
                successMessage = "Restocked ${state.quickRestockQty.toBigDecimal().stripTrailingZeros().toPlainString()} ${product.uom} of ${product.name} from ${vendor.name}."
            )
        }
        loadPurchaseInvoices()
    } catch (e: Exception) {
        // Rethrown so that coroutine cancellation is not reported as a lost connection.
        if (e is CancellationException) throw e
        _uiState.update {
            // Once the invoice is booked, a later failure closes the dialog rather than offering a
            // retry that would book it again.
            if (saved) it.copy(
                quickRestockProduct = null,
                showQuickRestock = false,
                quickRestockVendor = null,
                quickRestockSaving = false,
                successMessage = "Restock of ${product.name} from ${vendor.name} was saved. Refresh to see the latest stock."
            )
            else it.copy(quickRestockError = "No connection \u2014 nothing was saved. Retry when online.", quickRestockSaving = false)
        }
    }
}
