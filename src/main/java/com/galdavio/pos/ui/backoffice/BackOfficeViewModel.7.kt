package com.galdavio.pos.ui.backoffice

import android.content.Context
import android.widget.Toast
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galdavio.pos.data.local.entities.PartyCacheEntity
import com.galdavio.pos.data.local.entities.ProductCacheEntity
import com.galdavio.pos.data.remote.ApiService
import com.galdavio.pos.data.remote.PurchaseInvoiceResponse
import com.galdavio.pos.data.store.StoreProfile
import com.galdavio.pos.ui.accounts.AccountDates
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class BackOfficeViewModel : ViewModel() {

    private val apiService: ApiService

    private val _uiState = MutableStateFlow(BackOfficeUiState())

    private val allProducts: StateFlow<List<ProductCacheEntity>>
    private val allParties: StateFlow<List<PartyCacheEntity>>

    fun resumeDraft(draft: PurchaseInvoiceResponse) {
        // A vendor missing from the cache is rebuilt from the draft's own fields, with zero
        // balances and the state taken from its GSTIN. A blank vendor id leaves no vendor
        // selected.
        val vendor = allParties.value.firstOrNull { it.id == draft.vendorId }
            ?: if (!draft.vendorId.isNullOrBlank()) PartyCacheEntity(draft.vendorId, draft.vendorName ?: "Vendor", "VENDOR", draft.vendorPhone ?: "", draft.vendorGstin ?: "", StoreProfile.stateFor(draft.vendorGstin), 0.0, 0.0) else null
        val products = allProducts.value
        // Items whose product is no longer cached are dropped; the invoice's taxable value is kept only when it differs from qty × price − discount.
        val drafts = draft.items.mapNotNull { item ->
            val product = products.firstOrNull { it.id == item.productId } ?: return@mapNotNull null
            // The taxable value is kept only when it is positive and differs from qty × price −
            // discount by more than 0.004. For example, 2 × 50 − 10 = 90, so 90.003 gives null and
            // 85 is kept.
            InwardItemDraft(itemId = item.id, product = product, quantity = item.quantity, unitPrice = item.unitPrice, taxRate = item.taxRate, batchNumber = item.batchNumber ?: "", expiryDate = item.expiryDate, mfgDate = item.mfgDate, newRetailMrp = item.newRetailMrp, newSellingPrice = item.newSellingPrice, hsnCode = item.hsnCode?.takeIf { it.isNotBlank() } ?: product.hsnCode, discountAmount = item.discountAmount, discountClaimable = if (item.taxableValue > 0.0 && kotlin.math.abs(item.taxableValue - (item.quantity * item.unitPrice - item.discountAmount)) > 0.004) item.taxableValue else null)
        }
        // Resuming always restarts the wizard at step 0, whatever step the draft was saved from.
        _uiState.update { it.copy(draftInvoiceId = draft.id, selectedVendor = vendor, purchaseStep = 0, purchaseVendorInvoiceNumber = draft.vendorInvoiceNumber, purchaseInvoiceDate = draft.invoiceDate, purchaseReceivedDate = draft.receivedDate, purchaseItcEligible = draft.isItcEligible, purchaseFreightCharges = draft.freightCharges, purchasePaidAmount = draft.paidAmount, purchasePaymentMode = draft.paymentMode, purchaseNotes = draft.notes, inwardItems = drafts) }
    }

    fun deleteDraft(draftId: String, context: Context? = null) {
        viewModelScope.launch {
            try {
                val response = apiService.deletePurchaseInvoice(draftId)
                if (response.isSuccessful) {
                    // The wizard is reset only if the deleted draft is the one being edited.
                    if (_uiState.value.draftInvoiceId == draftId) resetPurchaseWizard()
                    loadPurchaseInvoices()
                    if (context != null) Toast.makeText(context, "Draft deleted", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {  }
        }
    }

    fun dismissPurchaseSuccessDialog() { _uiState.update { it.copy(purchaseSuccessInvoice = null, purchaseVendorDuplicate = false) } }

    fun selectGstSubTab(subTab: Int) {
        _uiState.update { it.copy(gstSubTab = subTab) }
    }

    /** Switch the GST period and reload the GST reports. */
    fun selectGstMonth(monthsBack: Int) {
        _uiState.update { it.copy(gstMonthsBack = monthsBack) }
        loadGstReports()
    }

    /** Date range for the selected GST period — month, or quarter for composition. */
    private fun gstRange(): Pair<String, String> {
        // Composition stores settle by quarter, not by month.
        return if (StoreProfile.current.isComposition()) quarterRange(_uiState.value.gstMonthsBack)
        else Pair(AccountDates.monthStart(_uiState.value.gstMonthsBack), AccountDates.monthEnd(_uiState.value.gstMonthsBack))
    }

    /** Open the GST settle sheet — loads this period's settlement plan. */
    fun openGstSettle() {
        // The old plan and error are cleared so the sheet shows loading rather than the previous
        // period's result.
        _uiState.update { it.copy(gstSettleVisible = true, gstSettlePlan = null, gstSettleError = null, gstSettleLoading = true) }
        // The range is read before launching, so the plan is for the period selected when the
        // sheet opened.
        val (from, to) = gstRange()
        viewModelScope.launch {
            try {
                val response = apiService.getGstSettlePlan(from, to)
                val plan = response.body()
                // A successful response with no body counts as an error. The server's detail is
                // used when present, otherwise the HTTP code.
                val err = if (!response.isSuccessful || plan == null) {
                    gstDetail(response.errorBody()?.string()) ?: "Couldn't load the GST payment (${response.code()})."
                } else null
                _uiState.update { it.copy(gstSettleLoading = false, gstSettlePlan = plan, gstSettleError = err) }
            } catch (e: Exception) {
                _uiState.update { it.copy(gstSettleLoading = false, gstSettleError = "Can't reach the server. Check the connection and try again.") }
            }
        }
    }

    fun closeGstSettle() {
        _uiState.update { it.copy(gstSettleVisible = false, gstSettlePlan = null, gstSettleError = null) }
    }

}
