package com.galdavio.pos.ui.backoffice

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galdavio.pos.data.local.PosDatabase
import com.galdavio.pos.data.local.entities.PartyCacheEntity
import com.galdavio.pos.data.local.entities.ProductCacheEntity
import com.galdavio.pos.data.remote.ApiService
import com.galdavio.pos.data.remote.ReturnOrderItemRequest
import com.galdavio.pos.data.remote.ReturnOrderRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class BackOfficeViewModel(
    private val database: PosDatabase,
    private val apiService: ApiService
) : ViewModel() {

    private val _uiState = MutableStateFlow(BackOfficeUiState())

    fun setInventoryFilterLowStockOnly(enabled: Boolean) {
        _uiState.update { it.copy(showLowStockOnly = enabled) }
    }

    fun openAdjustmentDialog(product: ProductCacheEntity) {
        _uiState.update { it.copy(adjustmentDialogProduct = product, showAdjustmentDialog = true, error = null) }
    }

    fun closeAdjustmentDialog() {
        _uiState.update { it.copy(adjustmentDialogProduct = null, showAdjustmentDialog = false, error = null) }
    }

    fun recordStockAdjustment(product: ProductCacheEntity, adjustmentType: String, delta: Double, notes: String) {
        // A zero delta would leave both quantity fields at 0, so it is rejected before any request
        // is made.
        if (delta == 0.0) {
            _uiState.update { it.copy(error = "Adjustment delta cannot be 0") }
            return
        }
        _uiState.update { it.copy(adjustmentLoading = true, error = null) }
        viewModelScope.launch {
            try {
                // A stock adjustment is sent as a return order. The delta's size goes in newQty
                // when positive and in existingQty when negative, the other field being 0: delta 5
                // gives (0, 5) and delta -3 gives (3, 0). Only "STOCK_ADD" maps to ADJUSTMENT_IN;
                // every other type is sent as ADJUSTMENT_OUT. The notes travel in
                // creditNoteNumber.
                val order = ReturnOrderRequest(
                    orderType = adjustmentType,
                    vendorId = "ADJUSTMENT",
                    items = listOf(ReturnOrderItemRequest(
                        itemId = product.id,
                        itemName = product.name,
                        itemCode = product.code,
                        existingQty = if (delta < 0) -delta else 0.0,
                        newQty = if (delta > 0) delta else 0.0,
                        price = product.lastPrice,
                        discount = 0.0,
                        returnReason = if (adjustmentType == "STOCK_ADD") "ADJUSTMENT_IN" else "ADJUSTMENT_OUT"
                    )),
                    workerId = "fc",
                    subTotal = 0.0,
                    totalAmount = 0.0,
                    invoiceNo = "ADJ-${System.currentTimeMillis()}",
                    creditNoteNumber = notes
                )
                val response = apiService.createReturnOrder(order)
                if (response.isSuccessful) {
                    _uiState.update { it.copy(adjustmentLoading = false, adjustmentDialogProduct = null, message = "Stock adjustment recorded") }
                } else {
                    _uiState.update { it.copy(adjustmentLoading = false, error = "Failed to record adjustment: ${response.code()}") }
                }
            } catch (e: Exception) {
                _uiState.update { it.copy(adjustmentLoading = false, error = "Network error: ${e.message}") }
            }
        }
    }

    fun dismissMessages() { _uiState.update { it.copy(errorMessage = null, successMessage = null, message = null, error = null) } }

    // Quick Restock logic
    fun openQuickRestock(product: ProductCacheEntity) {
        // Every field is reset on each open so values from the previous product don't carry over.
        // Price starts at 0 and tax at the product's own rate until the prefill arrives.
        _uiState.update { it.copy(
            showQuickRestock = true,
            quickRestockProduct = product, quickRestockVendor = null,
            quickRestockQty = 1.0, quickRestockBillNo = "",
            quickRestockPrice = 0.0, quickRestockTaxRate = product.taxRate,
            quickRestockError = null
        ) }
        // Prefill vendor, price and tax rate from the last purchase of this product
        viewModelScope.launch {
            // A non-success response changes nothing, just like a thrown exception.
            try {
                val response = apiService.getLastVendor(product.id)
                if (response.isSuccessful) {
                    val body = response.body()
                    // A missing or blank vendorId skips the cache lookup, and an id not found in
                    // the cache yields null.
                    val vendor = body?.vendorId?.takeIf { it.isNotBlank() }?.let {
                        database.partyCacheDao().getById(it)
                    }
                    // Each field the response leaves null keeps its current value, so the defaults
                    // set on open survive a partial answer.
                    _uiState.update { it.copy(
                        quickRestockVendor = vendor ?: it.quickRestockVendor,
                        quickRestockPrice = body?.unitPrice ?: it.quickRestockPrice,
                        quickRestockTaxRate = body?.taxRate ?: it.quickRestockTaxRate
                    ) }
                }
            } catch (e: Exception) { /* ignore, user can select vendor */ }
        }
    }

    fun closeQuickRestock() { _uiState.update { it.copy(showQuickRestock = false, quickRestockProduct = null, quickRestockError = null) } }
    fun selectQuickRestockVendor(vendor: PartyCacheEntity) { _uiState.update { it.copy(quickRestockVendor = vendor, quickRestockError = null) } }
    fun updateQuickRestockQty(quantity: Double) { _uiState.update { it.copy(quickRestockQty = quantity, quickRestockError = null) } }
    fun updateQuickRestockBillNo(number: String) { _uiState.update { it.copy(quickRestockBillNo = number) } }
    fun updateQuickRestockPrice(price: Double) { _uiState.update { it.copy(quickRestockPrice = price, quickRestockError = null) } }
    fun updateQuickRestockTaxRate(rate: Double) { _uiState.update { it.copy(quickRestockTaxRate = rate, quickRestockError = null) } }

}
