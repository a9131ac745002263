package com.galdavio.pos.ui.backoffice

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.galdavio.pos.data.local.CatalogScan
import com.galdavio.pos.data.local.PosDatabase
import com.galdavio.pos.data.local.resolveBarcode
import com.galdavio.pos.data.remote.ApiService
import com.galdavio.pos.data.remote.CreatePurchaseInvoiceRequest
import com.galdavio.pos.data.remote.EntryDto
import com.galdavio.pos.data.remote.LedgerDto
import com.galdavio.pos.data.remote.RawPurchaseItemRequest
import com.galdavio.pos.data.remote.SheetRowsDto
import com.galdavio.pos.data.remote.problem
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

class BackOfficeViewModel(
    private val database: PosDatabase,
    private val apiService: ApiService,
) : ViewModel() {

    /**
     * Eager sharing keeps this collecting for the life of the view model. It reads an empty list
     * until the first database emission.
     */
    val bookingLedgers: StateFlow<List<LedgerDto>> =
        database.partyCacheDao().allFlow().map { cached ->
            cached.map { it.toLedgerDto() }
        }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    internal val _uiState = MutableStateFlow(BackOfficeUiState())

    /**
     * The map is copied with toMap when a request is built, so later edits don't change a request
     * already sent.
     */
    val purchaseFields: SnapshotStateMap<String, String> = mutableStateMapOf()
    val moneyAccounts = MutableStateFlow<List<LedgerDto>>(emptyList())

    /** Posting preview of the drafted purchase: the entries, or a plain-language error. */
    val purchasePreview = MutableStateFlow<Pair<List<EntryDto>?, String?>>(null to null)

    fun confirmQuickRestock() {
        val state = _uiState.value
        val product = state.quickRestockProduct ?: return
        val vendor = state.quickRestockVendor
        if (vendor == null) {
            _uiState.update { it.copy(quickRestockError = "Choose a supplier before restocking.") }
            return
        }
        // Zero and negative quantities are rejected before any request is built.
        if (state.quickRestockQty <= 0.0) {
            _uiState.update { it.copy(quickRestockError = "Quantity must be greater than 0.") }
            return
        }
        // A blank branch id counts as missing, the same as null.
        val branchId = state.defaultBranchId
        if (branchId.isNullOrBlank()) {
            // Resolve the branch first, then retry the restock.
            withBranch(
                { confirmQuickRestock() },
                {
                    _uiState.update {
                        it.copy(quickRestockError = "Couldn't find the shop's branch. Check the connection and try again.")
                    }
                },
            )
            return
        }
        _uiState.update { it.copy(quickRestockError = null, quickRestockSubmitting = true) }
        viewModelScope.launch {
            // A new client UUID is generated on every confirm, so a second tap after a failure
            // sends a request with a different UUID.
            val request = CreatePurchaseInvoiceRequest(
                vendor.id, "", "", "", branchId, 0.0, null, "", 0.0, "", "", true,
                "RECEIVED", "", emptyMap(), UUID.randomUUID().toString(),
                listOf(
                    RawPurchaseItemRequest(
                        productId = product.id,
                        quantity = state.quickRestockQty,
                        unitPrice = state.quickRestockRate,
                    )
                ),
            )
            // A null error means the invoice was accepted. Otherwise it holds the server's problem
            // text or a connection message.
            val error = try {
                val res = apiService.createPurchaseInvoice(request)
                if (res.isSuccessful) null else problem(res)
            } catch (e: Exception) {
                "Can't reach the server."
            }
            _uiState.update { it.copy(quickRestockSubmitting = false, quickRestockError = error) }
        }
    }

    fun selectPurchaseSubTab(tab: Int) {
        _uiState.update { it.copy(purchaseActiveSubTab = tab) }
        when (tab) {
            // Only tabs 0 and 1 reload purchase invoices. Other tabs just switch.
            0, 1 -> loadPurchaseInvoices()
            else -> Unit
        }
    }

    fun loadPurchaseHsnSummary(monthsBack: Int) {
        viewModelScope.launch {
            // A failed or unsuccessful call keeps the previous summary. A null body becomes an
            // empty summary.
            val res = runCatching { apiService.purchaseHsnSummary(monthsBack) }.getOrNull()
            if (res != null && res.isSuccessful) {
                _uiState.update { it.copy(purchaseHsnSummary = res.body().orEmpty()) }
            }
        }
    }

    /** Builds the RECEIVED purchase invoice from the drafted header, custom fields and lines. */
    private fun purchaseRequest(
        state: BackOfficeUiState,
        branchId: String,
        clientUuid: String?,
    ): CreatePurchaseInvoiceRequest =
        CreatePurchaseInvoiceRequest(
            state.purchaseVendor?.id,
            state.purchaseVendorInvoiceNumber,
            state.purchaseInvoiceDate,
            state.purchaseReceivedDate,
            branchId,
            state.purchaseFreightCharges,
            state.purchaseRoundOff,
            state.purchaseExpenseLedgerId,
            state.purchasePaidAmount,
            state.purchasePaymentMode,
            state.purchasePaidLedgerId,
            state.purchaseIsItcEligible,
            "RECEIVED",
            state.purchaseNotes,
            purchaseFields.toMap(),
            clientUuid,
            state.purchaseItems.map {
                RawPurchaseItemRequest(
                    productId = it.product.id,
                    quantity = it.quantity,
                    unitPrice = it.unitPrice,
                    taxRate = it.taxRate,
                    batchNumber = it.batchNumber,
                    expiryDate = it.expiryDate,
                    mfgDate = it.mfgDate,
                    newMrp = it.newMrp,
                    newSellingPrice = it.newSellingPrice,
                    hsnCode = it.hsnCode,
                    discount = it.discount,
                    taxableOverride = it.taxableOverride,
                    cgstOverride = it.cgstOverride,
                    sgstOverride = it.sgstOverride,
                    igstOverride = it.igstOverride,
                )
            },
        )

    /** Fetches the money accounts once; later calls keep the loaded list. */
    fun loadMoneyAccounts(): Job = viewModelScope.launch {
        // Only an empty list triggers a fetch. A failed call, or an empty list from the server, is
        // fetched again on the next call.
        if (moneyAccounts.value.isEmpty()) {
            runCatching { apiService.getMoneyAccounts().body() }
                .getOrNull()
                ?.let { moneyAccounts.value = it }
        }
    }

    fun previewPurchase() {
        val state = _uiState.value
        // Without a branch id the preview is skipped and left as it was.
        val branchId = state.defaultBranchId ?: return
        // With no vendor or no lines, the last preview stays unchanged.
        if (state.purchaseVendor != null && state.purchaseItems.isNotEmpty()) {
            // (null, null) marks a preview in progress. Failures always carry an empty list, so
            // null entries never mean an error.
            purchasePreview.value = null to null
            viewModelScope.launch {
                try {
                    // Previews pass no client UUID.
                    val res = apiService.previewPurchase(purchaseRequest(state, branchId, null))
                    // A successful response with no body shows as an empty entry list with no
                    // error.
                    purchasePreview.value = if (res.isSuccessful) {
                        (res.body()?.entries ?: emptyList()) to null
                    } else {
                        emptyList<EntryDto>() to problem(res)
                    }
                } catch (e: Exception) {
                    purchasePreview.value = emptyList<EntryDto>() to "Can't reach the server."
                }
            }
        }
    }

    /** Uploads a purchase sheet and returns its rows, or a plain-language error. */
    suspend fun readPurchaseSheet(
        bytes: ByteArray,
        filename: String,
        mapping: List<String>? = null,
    ): Pair<SheetRowsDto?, String?> {
        return try {
            val body = bytes.toRequestBody("application/octet-stream".toMediaTypeOrNull())
            val part = MultipartBody.Part.createFormData("file", filename, body)
            // The column mapping is sent as a JSON array in a text part. Without a mapping, null
            // is passed instead.
            val map = mapping?.let { Gson().toJson(it).toRequestBody("text/plain".toMediaTypeOrNull()) }
            val res = apiService.purchaseSheetRows(part, map)
            // A successful response with no body yields (null, null).
            if (res.isSuccessful) res.body() to null else null to problem(res)
        } catch (e: Exception) {
            null to "Can't reach the server."
        }
    }

    fun addOrUpdatePurchaseItem(item: InwardItemDraft) {
        _uiState.update { it.copy(purchaseItems = updateInwardLines(it.purchaseItems, item)) }
    }

    suspend fun resolvePurchaseBarcode(code: String, prefix: String, mode: String): CatalogScan =
        resolveBarcode(database.productCacheDao(), code, prefix, mode)
}
