package com.galdavio.pos.ui.backoffice

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonParser
import com.galdavio.pos.data.local.PosDatabase
import com.galdavio.pos.data.local.entities.ProductCacheEntity
import com.galdavio.pos.data.remote.AccountsSummaryDto
import com.galdavio.pos.data.remote.ApiService
import com.galdavio.pos.data.remote.BatchDto
import com.galdavio.pos.data.remote.PeriodLockRequest
import com.galdavio.pos.data.remote.deleteCatalogItem
import com.galdavio.pos.data.remote.problem
import com.galdavio.pos.data.remote.toCacheEntity
import com.galdavio.pos.data.store.DeviceBranch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class BackOfficeViewModel(
    private val database: PosDatabase,
    private val apiService: ApiService,
) : ViewModel() {

    private val _uiState = MutableStateFlow(BackOfficeUiState())

    val openExpiring: MutableStateFlow<Boolean> = MutableStateFlow(false)

    /**
     * WhileSubscribed(5000) keeps the query alive for 5 seconds after the last collector leaves,
     * so a quick resubscribe reuses it.
     */
    val todaySalesTotal: StateFlow<Double> = database.posTransactionDao().getTodayTotal().stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000), 0.0
    )
    private val _accountsSummary = MutableStateFlow<AccountsSummaryDto?>(null)
    val accountsSummary: StateFlow<AccountsSummaryDto?> = _accountsSummary
    /**
     * A summary that is null, either before it loads or after a failure, reads as 0.0 here.
     */
    val totalReceivables: StateFlow<Double> = accountsSummary.map { it?.totalReceivables ?: 0.0 }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0.0)
    /** Unpaid supplier bills — money the business owes. */
    val totalPayables: StateFlow<Double> = accountsSummary.map { it?.totalPayables ?: 0.0 }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0.0)

    val inventoryProducts: StateFlow<List<ProductCacheEntity>> = database.productCacheDao().getAll()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /** Bulk catalogue edit — change many items at once. */
    suspend fun bulkChange(
        ids: List<String>, kind: String, value: String, round: String, capMrp: Boolean,
    ): Pair<Boolean, String> {
        return try {
            val resp = apiService.bulkChangeItems(
                mapOf(
                    "ids" to ids, "kind" to kind,
                    "value" to value, "round" to round, "cap_mrp" to capMrp,
                )
            )
            val body = resp.body()
            if (resp.isSuccessful && body != null) {
                // Refresh the changed items locally so the lists don't show stale values.
                val fresh = apiService.exportProductCache(DeviceBranch.id)
                // Only items whose id was in the request are upserted, so other cached products
                // keep their local values. If the export returns no body, the cache is left as it
                // was, but the result still reports success.
                fresh.body()?.products?.let { items ->
                    database.productCacheDao().upsertAll(items.filter { it.id in ids }.map { it.toCacheEntity() })
                }
                // At most the first three failures are named, so a large failed list can't flood
                // the message.
                val failedNote = if (body.failed.isEmpty()) "" else
                    " Not changed: " + body.failed.take(3).joinToString("; ") { "${it.name} (${it.error})" }
                // Example: updated = 1 gives "1 item changed.", and updated = 4 gives "4 items
                // changed.".
                Pair(true, "${body.updated} item${if (body.updated == 1) "" else "s"} changed.$failedNote")
            } else Pair(false, problem(resp))
        } catch (e: Exception) {
            Pair(false, "Can't reach the server.")
        }
    }

    /**
     * Delete an item on the server; the local copy is removed only if that succeeded,
     * so the two stay in sync.
     */
    suspend fun deleteItem(existing: ProductCacheEntity): Pair<Boolean, String?> {
        val error = deleteCatalogItem(apiService, existing.id)
        // The local row is removed only when the server delete returned no error.
        if (error == null) database.productCacheDao().deleteById(existing.id)
        return Pair(error == null, error)
    }

    /** Fetch batch/expiry lots from the server. Null on failure. */
    suspend fun fetchBatches(
        productId: String? = null,
        days: Int? = null,
    ): List<BatchDto>? = try {
        val resp = apiService.getBatches(productId, days)
        // A successful response with no body becomes an empty list, which stays distinct from null
        // (failure).
        if (resp.isSuccessful) resp.body().orEmpty() else null
    } catch (e: Exception) {
        null
    }

    /** Start an inward from the reorder list at the top-up quantities. */
    fun startPurchaseFromReorder(items: List<ProductCacheEntity>) {
        items.forEach { p ->
            addOrUpdatePurchaseItem(
                InwardItemDraft(
                    product = p,
                    quantity = p.suggestedOrderQty(),
                    purchasePrice = p.purchasePrice,
                    taxRate = p.taxRate,
                    retailMrp = p.retailMrp.takeIf { it > 0 },
                    retailSellingPrice = p.retailSellingPrice.takeIf { it > 0 },
                )
            )
        }
        // Runs after every item has been added, so the tab switch shows the full list.
        _uiState.update { it.copy(tab = 0) }
    }

    /**
     * Stamp the GSTR-1 return for a month as done: lock the books on the server through the given date,
     * with an audit reason.
     */
    fun markGstr1Filed(lockedThrough: String, monthLabel: String, onResult: (String) -> Unit) {
        viewModelScope.launch {
            try {
                val res = apiService.lockPeriod(
                    PeriodLockRequest(lockedThrough, "GSTR-1 filed for $monthLabel")
                )
                if (res.isSuccessful) {
                    onResult("Books locked through $monthLabel. Changes to that month now need the owner.")
                } else {
                    val detail = try {
                        // The error body is read as a JSON object with a "detail" string. A
                        // non-JSON body or a missing field falls back to the status-code message.
                        JsonParser.parseString(res.errorBody()?.string().orEmpty()).asJsonObject.get("detail")?.asString
                    } catch (_: Exception) { null }
                    onResult(detail ?: "The books were not locked (${res.code()}).")
                }
            } catch (e: Exception) {
                onResult("Can't reach the server — the books were not locked.")
            }
        }
    }

    fun selectTab(tab: Int) {
        _uiState.update { it.copy(selectedTab = tab) }
    }

    fun setInventorySearchQuery(query: String) {
        _uiState.update { it.copy(inventorySearchQuery = query) }
    }

}
