/*
 * Sends one stock adjustment for a product to the server, copies the stock that comes back into
 * the local product cache, and puts either a success message or an error text into the back-office
 * UI state. The cache and the UI change only after a successful response with a body.
 */
package com.galdavio.pos.ui.backoffice

import com.galdavio.pos.data.local.entities.ProductCacheEntity
import com.galdavio.pos.data.remote.StockAdjustmentRequest
import com.galdavio.pos.data.remote.problem
import com.galdavio.pos.data.store.DeviceBranch

import java.math.BigDecimal

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.update

class StockAdjustmentRecorder(
    private val adjustmentType: String,
    private val delta: Double,
    private val notes: String?,
    private val model: BackOfficeViewModel,
    private val product: ProductCacheEntity,
) {
    internal suspend fun invoke() {
        // This is set just before the local write, so a later exception can be reported as a local
        // failure rather than a server one.
        var serverApplied = false
        val error = try {
            val response = model.apiService.adjustProductStock(
                product.id,
                StockAdjustmentRequest(DeviceBranch.id,
                    adjustmentType,
                    delta,
                    notes.orEmpty())
            )
            val newStock = response.body()
            // A success status with no body counts as a failure, and the result of problem()
            // becomes the error.
            if (!response.isSuccessful || newStock == null) {
                response.problem()
            } else {
                serverApplied = true
                model.database.productCacheDao()
                    .updateStock(product.id, newStock.newStock)
                model._uiState.update {
                    val adjustmentLine: String? =
                        "${product.name}: stock is now ${
                            BigDecimal(newStock.newStock.toString())
                                .stripTrailingZeros()
                                .toPlainString()
                        } ${product.uom}"
                    it.copy(
                        isSubmittingAdjustment = false,
                        successMessage = adjustmentLine,
                        selectedProductForAdjustment = null,
                        showAdjustmentDialog = false,
                    )
                }
                null
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops, instead of being shown as a
            // connection error.
            throw e
        } catch (e: Exception) {
            if (serverApplied) "The stock was changed, but this device could not update its copy. Refresh to see the current stock."
            else "No connection. The stock was not changed; try again when you're online."
        }
        if (error != null) model._uiState.update { it.copy(isSubmittingAdjustment = false, error = error) }
    }
}
