package com.galdavio.pos.ui.backoffice

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonParser
import com.galdavio.pos.data.local.PosDatabase
import com.galdavio.pos.data.remote.ItemFormData
import com.galdavio.pos.data.remote.PurchaseReturnLine
import com.galdavio.pos.data.remote.PurchaseReturnRequest
import com.galdavio.pos.data.remote.RetrofitClient
import com.galdavio.pos.data.remote.createCatalogItem
import com.galdavio.pos.data.store.StoreProfile
import com.galdavio.pos.ui.components.refreshCatalog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import retrofit2.Response

class BackOfficeViewModel : ViewModel() {

    private val database = PosDatabase.getInstance()
    internal val apiService = RetrofitClient.apiService

    private val _uiState = MutableStateFlow(BackOfficeUiState())

    private var pendingPurchaseClientUuid: String? = null

    private val purchaseFields: SnapshotStateMap<String, String> = mutableStateMapOf()


    /**
     * Create a new catalog item from [form] and add it to the purchase being entered.
     */
    suspend fun createItemForPurchase(form: ItemFormData): Pair<Boolean, String?> {
        val (entity, error) = createCatalogItem(apiService, form)
        if (entity == null) return false to (error ?: "Could not create the item.")
        // The new item goes into the local product cache before it is added to the purchase.
        database.productCacheDao().upsertAll(listOf(entity))
        addOrUpdatePurchaseItem(
            InwardItemDraft(
                productResult = entity, quantity = 1.0,
                purchasePrice = form.costPrice,
                taxRate = form.taxRate,
                mrp = form.mrp.takeIf { it > 0 },
                sellingPrice = form.sellingPrice.takeIf { it > 0 },
            ),
        )
        return true to null
    }

    /** Discard the purchase draft being edited and start a clean one. */
    fun resetPurchaseWizard() {
        // Both client UUIDs are cleared so that nothing from the discarded draft carries over.
        pendingPurchaseClientUuid = null
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        purchaseFields.clear()
        _uiState.update {
            it.copy(
                purchaseFormError = null,
                purchaseItemsList = emptyList(),
                purchaseInvoiceNumber = "",
                purchaseInvoiceDate = today,
                purchaseInvoiceBaseDate = today,
                purchaseTaxIncludedInPrice = !StoreProfile.current.isRestaurant,
                purchaseTransportationCharges = 0.0,
                purchaseZyreProducer = null,
                purchaseZyreRequest = null,
                purchasePaidAmount = 0.0,
                purchasePaymentMode = "CASH",
                purchaseReceivedDate = null,
                purchaseSeriesPrefix = "",
                purchaseDuplicateInvoiceInfo = null,
                purchaseLastSavedInfo = null,
                purchaseDraftClientUuid = null,
            )
        }
    }

    /**
     * Return (part of) a purchase. On success the catalog is refreshed and
     * [onResult] gets the debit-note summary.
     */
    fun returnPurchaseGoods(
        invoiceId: String,
        lines: List<PurchaseReturnLine>,
        reason: String,
        settlement: String,
        date: String? = null,
        onResult: (Boolean, String) -> Unit,
    ) {
        viewModelScope.launch {
            try {
                val response = apiService.returnPurchaseGoods(
                    invoiceId,
                    PurchaseReturnRequest(lines, reason, settlement, date),
                )
                val body = response.body()
                if (response.isSuccessful && body != null) {
                    onResult(
                        true,
                        "Debit note ${body.debitNoteNumber} for ₹" +
                            "%.2f".format(Locale.US, body.amount) + " recorded.",
                    )
                    // This runs after onResult, so the caller hears of success before the local
                    // catalog has been refreshed.
                    refreshCatalog(database)
                } else {
                    // The error body is expected to be a JSON object with a "detail" string. A
                    // non-JSON body, a non-object body or a missing field all yield null, and the
                    // HTTP status code is reported instead.
                    val msg = try {
                        JsonParser.parseString(
                            response.errorBody()?.string().orEmpty(),
                        ).asJsonObject.get("detail")?.asString
                    } catch (_: Exception) { null }
                    onResult(false, msg ?: "The return was not recorded (${response.code()}).")
                }
            } catch (e: Exception) {
                onResult(false, "Can't reach the server — the return was not recorded.")
            }
        }
    }

    /**
     * Fetch drafts and history for the purchase history.
     */
    fun loadPurchaseInvoices() {
        viewModelScope.launch {
            _uiState.update { cur -> cur.copy(isPurchaseHistoryLoading = true) }
            try {
                // Drafts and history are fetched in parallel.
                val (draftsRes, historyRes) = coroutineScope {
                    val drafts = async { apiService.getPurchaseDrafts() }
                    val history = async { apiService.getPurchaseInvoices() }
                    drafts.await() to history.await()
                }

                _uiState.update { cur ->
                    cur.copy(
                        isPurchaseHistoryLoading = false,
                        purchaseDraftsList = if (draftsRes.isSuccessful) {
                            draftsRes.body()?.results ?: emptyList()
                        } else cur.purchaseDraftsList,
                        purchaseHistoryList = if (historyRes.isSuccessful) {
                            historyRes.body()?.results ?: emptyList()
                        } else cur.purchaseHistoryList,
                    )
                }
            } catch (_: Exception) {
                _uiState.update { cur ->
                    cur.copy(isPurchaseHistoryLoading = false)
                }
            }
        }
    }

    /**
     * The server's own explanation for a failed call, falling back
     * to a generic status line.
     */
    private fun errorDetail(response: Response<*>): String =
        try {
            val body = response.errorBody()?.string()
            // With an empty body, the HTTP reason phrase is used, and if that is blank too, a
            // generic status line.
            if (body.isNullOrBlank()) {
                response.message().ifBlank { "Server error (${response.code()})" }
            } else {
                // "detail" is preferred over "error". A body that is not a JSON object falls back
                // to the generic line.
                val obj = JsonParser.parseString(body).asJsonObject
                obj.get("detail")?.asString
                    ?: obj.get("error")?.asString
                    ?: "Server error (${response.code()})"
            }
        } catch (_: Exception) {
            "Server error (${response.code()})"
        }
}
