/*
 * Holds the state and actions behind the inventory, catalogue, purchase-entry and GST-reporting
 * screens. A single BackOfficeUiState flow carries the screen state, while StateFlows built on
 * Room queries mirror cached products, parties, invoices and the active shift and feed derived
 * lists and totals. Most user actions update that state at once, then launch a coroutine on
 * viewModelScope that calls ApiService, writes successful results back into the Room cache or the
 * UI state, and turns failures into plain-language messages. The purchase wizard keeps its header
 * and lines in the UI state and its custom fields in purchaseFields, is restored from a saved
 * draft at start, and is previewed, resumed and reset here. GST work hinges on gstRange, which
 * picks a month or, for composition stores, a quarter; report loading, the settle sheet and every
 * export read that range.
 */
package com.galdavio.pos.ui.backoffice

import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.galdavio.pos.data.local.CatalogScan
import com.galdavio.pos.data.local.PosDatabase
import com.galdavio.pos.data.local.entities.ActiveShiftEntity
import com.galdavio.pos.data.local.entities.InvoiceEntity
import com.galdavio.pos.data.local.entities.PartyCacheEntity
import com.galdavio.pos.data.local.entities.ProductCacheEntity
import com.galdavio.pos.data.local.resolveBarcode
import com.galdavio.pos.data.remote.AccountsSummaryDto
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.ApiService
import com.galdavio.pos.data.remote.BatchDto
import com.galdavio.pos.data.remote.CreatePurchaseInvoiceRequest
import com.galdavio.pos.data.remote.EntryDto
import com.galdavio.pos.data.remote.ItemFormData
import com.galdavio.pos.data.remote.LedgerDto
import com.galdavio.pos.data.remote.PeriodLockRequest
import com.galdavio.pos.data.remote.PurchaseInvoiceResponse
import com.galdavio.pos.data.remote.PurchaseReturnLine
import com.galdavio.pos.data.remote.PurchaseReturnRequest
import com.galdavio.pos.data.remote.RawPurchaseItemRequest
import com.galdavio.pos.data.remote.SheetRowsDto
import com.galdavio.pos.data.remote.createCatalogItem
import com.galdavio.pos.data.remote.deleteCatalogItem
import com.galdavio.pos.data.remote.problem
import com.galdavio.pos.data.remote.toCacheEntity
import com.galdavio.pos.data.remote.updateCatalogItem
import com.galdavio.pos.data.store.DeviceBranch
import com.galdavio.pos.data.store.StoreProfile
import com.galdavio.pos.ui.accounts.AccountDates
import com.galdavio.pos.ui.components.refreshCatalog
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Response

/**
 * Both dependencies are internal, so helper classes in this module that receive this view model
 * can reach them; apiService defaults to the shared ApiClient.service, and another instance can be
 * passed in.
 */
class BackOfficeViewModel(
    internal val database: PosDatabase,
    internal val apiService: ApiService = ApiClient.service,
) : ViewModel() {

    /**
     * Holds the running GST report load so loadGstReports can cancel it before starting another;
     * otherwise a slower response for an earlier period could land after, and overwrite, the
     * figures for the period now selected.
     */
    private var gstJob: Job? = null
    private var pendingPurchaseClientUuid: String? = null

    /**
     * Internal so helpers handed this view model can write to it; every write here goes through
     * update with copy, which retries on contention, so two coroutines changing different fields
     * at once do not drop each other's change.
     */
    internal val _uiState = MutableStateFlow(BackOfficeUiState())
    val uiState: StateFlow<BackOfficeUiState> = _uiState.asStateFlow()

    /**
     * Kotlin runs this block in declaration order, before the property initialisers written below
     * it, so anything these calls read synchronously must already be declared above this point.
     */
    init {
        loadGstReports()
        loadPurchaseInvoices()
        loadBranches()
        restorePurchaseDraft()
        // Keep the in-progress purchase saved as a draft while it changes
        viewModelScope.launch {
            // distinctUntilChanged drops repeated equal values from PurchaseTripleFlow, so
            // PurchaseDraftSaver is not called again when other parts of the state change but the
            // value that flow emits stays the same.
            PurchaseTripleFlow(_uiState).distinctUntilChanged().collect(PurchaseDraftSaver)
        }
    }

    // ── Reactive Room flows ─────────────────────────────────────────────────
    val allProducts: StateFlow<List<ProductCacheEntity>> = database.productCacheDao()
        .getAllProductsFlow()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * WhileSubscribed(5_000) keeps the Room query running for five seconds after the last
     * collector leaves, so a quick configuration change does not restart it; before Room's first
     * emission the value is the empty initial list.
     */
    val allParties: StateFlow<List<PartyCacheEntity>> = database.partyCacheDao()
        .getAllPartiesFlow()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val allInvoices: StateFlow<List<InvoiceEntity>> = database.invoiceDao()
        .observeAllInvoices()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Null means either that no shift is open or that Room has not emitted yet; the two cases look
     * the same to a reader of value.
     */
    val activeShift: StateFlow<ActiveShiftEntity?> = database.shiftDao()
        .getActiveShiftFlow()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    // Derived flows — recompute instantly whenever source data changes
    val lowStockProducts: StateFlow<List<ProductCacheEntity>> = LowStockProductsFlow(allProducts)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val categories: StateFlow<List<Pair<String,String>>> = CategoriesFlow(allProducts)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val openExpiring = MutableStateFlow(false)

    /**
     * Reads 0.0 until the invoice flow has produced its first list.
     */
    val todaySalesTotal: StateFlow<Double> = TodaySalesTotalFlow(allInvoices)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0.0)

    // ── Ledger financial summary (derived from local parties) ──
    private val _accountsSummary = MutableStateFlow<AccountsSummaryDto?>(null)
    val accountsSummary: StateFlow<AccountsSummaryDto?> = _accountsSummary.asStateFlow()
    /**
     * Receivables and payables are computed from the locally cached parties through their own
     * derived flows, independently of accountsSummary.
     */
    val totalReceivables: StateFlow<Double> = ReceivablesTotalFlow(allParties)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0.0)
    val totalPayables: StateFlow<Double> = PayablesTotalFlow(allParties)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0.0)

    // ── Inventory drill-in ─────
    val inventoryProducts: StateFlow<List<ProductCacheEntity>> = combine(
        allProducts,
        _uiState.map { it.inventorySearchQuery to it.inventoryStockFilter }.distinctUntilChanged(),
    ) { products, (query, stockFilter) ->
        val q = query.trim().lowercase()
        // Recomputes when the products change or when the search query or stock filter changes;
        // the distinctUntilChanged on that pair keeps unrelated UI-state updates from
        // re-filtering. For example, the query "  Rice " becomes "rice" and matches any product
        // whose name, barcode or SKU contains it, in any letter case, and the result is sorted by
        // lower-cased name.
        products
            .filter { p ->
                when (stockFilter) {
                    InventoryStockFilter.All -> true
                    // Zero and negative stock both count as out of stock.
                    InventoryStockFilter.OutOfStock -> p.currentStock <= 0.0
                    // Low stock is whatever the product's needsReorder flag says, not a threshold
                    // computed here.
                    InventoryStockFilter.LowStock -> p.needsReorder
                }
            }
            .filter { p -> q.isEmpty() || p.name.lowercase().contains(q) || p.barcode.lowercase().contains(q) || p.sku.lowercase().contains(q) }
            .sortedBy { it.name.lowercase() }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // ── Financial ledger drill-in ───
    private val _bookingLedgers = MutableStateFlow<List<LedgerDto>>(emptyList())
    val bookingLedgers: StateFlow<List<LedgerDto>> = _bookingLedgers.asStateFlow()

    // ── Purchase entry ──
    val purchaseFields: SnapshotStateMap<String, String> = mutableStateMapOf()

    // ── Money receipts ────────────────────────────────────────────────────────────
    val moneyAccounts = MutableStateFlow<List<LedgerDto>>(emptyList())

    /** Posting preview of the drafted purchase: the entries, or a plain-language error. */
    val purchasePreview = MutableStateFlow<Pair<List<EntryDto>?, String?>>(null to null)

    // Restore a saved purchase draft (vendor, number and items) when no purchase is in progress.
    private fun restorePurchaseDraft(): Job =
        viewModelScope.launch {
            // With no saved purchase draft the restore stops here and the wizard keeps its current
            // state.
            val json = DeviceBranch.draft("purchase") ?: return@launch
            // A malformed document, a missing items array or a missing qty, price or tax field
            // throws inside runCatching, so the whole restore is skipped rather than applied in
            // part.
            runCatching {
                val o = JsonParser.parseString(json).asJsonObject
                // A missing or JSON-null vendor, or a vendor id no longer in the party cache, all
                // leave the vendor empty.
                val vendor = o.get("vendor")?.takeIf { !it.isJsonNull }?.asString?.let { database.partyCacheDao().getById(it) }
                val items = o.getAsJsonArray("items").mapNotNull { el ->
                    val e = el.asJsonObject
                    // Lines whose product is no longer cached are dropped; the new MRP and selling
                    // price are seeded from the product's current retail values, and only when
                    // those are positive.
                    database.productCacheDao().getById(e.get("product").asString)?.let { p ->
                        InwardItemDraft(
                            product = p,
                            quantity = e.get("qty").asDouble,
                            unitPrice = e.get("price").asDouble,
                            taxRate = e.get("tax").asDouble,
                            newMrp = p.retailMrp.takeIf { it > 0 },
                            newSellingPrice = p.retailSellingPrice.takeIf { it > 0 },
                        )
                    }
                }
                // Checked after the suspending cache lookups, so if the user began a purchase or
                // resumed a draft meanwhile, the saved draft does not overwrite it.
                if (_uiState.value.purchaseVendor == null && _uiState.value.purchaseItems.isEmpty()) {
                    // A draft saved without a vendor invoice number restores an empty number.
                    _uiState.update { it.copy(purchaseVendor = vendor, purchaseVendorInvoiceNumber = o.get("number")?.asString ?: "", purchaseItems = items) }
                }
            }
        }

    // Stores the device's branch (or else the first known one) in the UI state and runs [then];
    // runs [fail] when no branch can be found.
    private fun withBranch(then: () -> Unit, fail: () -> Unit) {
        viewModelScope.launch {
            // A thrown exception, an unsuccessful response and a missing body all collapse to an
            // empty list, which leads to the fail callback.
            val all = runCatching { apiService.getBranches().body()?.results.orEmpty() }
                .getOrDefault(emptyList())
            // The device's own branch wins; otherwise the first branch the server lists is used.
            val pick = all.firstOrNull { it.id == DeviceBranch.id }
                ?: all.firstOrNull()
            if (pick != null) {
                _uiState.update { it.copy(defaultBranchId = pick.id) }
                // then runs after defaultBranchId is stored, so a retry such as
                // confirmQuickRestock finds the branch already set.
                then()
            } else {
                fail()
            }
        }
    }

    fun loadBranches() {
        viewModelScope.launch {
            try {
                val res = apiService.getBranches()
                val all = if (res.isSuccessful) res.body()?.results.orEmpty() else emptyList()
                // Same choice as withBranch, but a failure or an empty list leaves defaultBranchId
                // as it was and reports nothing.
                val branch = all.firstOrNull { it.id == DeviceBranch.id }
                    ?: all.firstOrNull()
                if (branch != null) {
                    _uiState.update { it.copy(defaultBranchId = branch.id) }
                }
            } catch (_: Exception) {
            }
        }
    }

    suspend fun createItem(form: ItemFormData): Pair<Boolean, String?> {
        // Success is defined by an entity coming back; writing it into the product cache lets the
        // Room flows, and every list built on them, show the new item without a full refresh.
        val (entity, error) = apiService.createCatalogItem(form)
        if (entity != null) database.productCacheDao().upsertAll(listOf(entity))
        return Pair(entity != null, error)
    }

    suspend fun saveItemEdit(existing: ProductCacheEntity, form: ItemFormData): Pair<Boolean, String?> {
        // The edited entity replaces the cached copy by upsert; on failure the cache keeps the old
        // values and the error text is returned.
        val (entity, error) = apiService.updateCatalogItem(existing, form)
        if (entity != null) database.productCacheDao().upsertAll(listOf(entity))
        return Pair(entity != null, error)
    }

    /** Bulk catalogue edit — change many items at once. */
    suspend fun bulkChange(
        ids: List<String>, kind: String, value: String, round: String, capMrp: Boolean,
    ): Pair<Boolean, String> {
        return try {
            // The server receives the ids, the kind of change, its value, the rounding rule and
            // the MRP-cap flag as one JSON object.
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
                fresh.body()?.products?.let { items ->
                    database.productCacheDao().upsertAll(items.filter { it.id in ids }.map { it.toCacheEntity() })
                }
                // At most three failures are named. For example, five failed items produce " Not
                // changed: " followed by the first three as "name (error)" joined by "; ".
                val failedNote = if (body.failed.isEmpty()) "" else
                    " Not changed: " + body.failed.take(3).joinToString("; ") { "${it.name} (${it.error})" }
                // Singular only for exactly one: updated = 1 gives "1 item changed.", updated = 0
                // or 4 gives "0 items changed." or "4 items changed.".
                Pair(true, "${body.updated} item${if (body.updated == 1) "" else "s"} changed.$failedNote")
            } else Pair(false, resp.problem())
        } catch (e: Exception) {
            // Any exception thrown in the block, including one from the refresh after a successful
            // change, ends up with this message.
            Pair(false, "Can't reach the server.")
        }
    }

    /**
     * Delete an item on the server; the local copy is removed only if that succeeded,
     * so the two stay in sync.
     */
    suspend fun deleteItem(existing: ProductCacheEntity): Pair<Boolean, String?> {
        // deleteCatalogItem yields null on success and an error text otherwise, which decides both
        // the local delete and the returned flag.
        val error = apiService.deleteCatalogItem(existing.id)
        if (error == null) database.productCacheDao().deleteById(existing.id)
        return Pair(error == null, error)
    }

    /** Fetch batch/expiry lots from the server. Null on failure. */
    suspend fun fetchBatches(
        productId: String? = null,
        days: Int? = null,
    ): List<BatchDto>? = try {
        val resp = apiService.getBatches(productId, days)
        // A successful response with no body becomes an empty list, so callers can tell "no lots"
        // apart from "couldn't load", which is null.
        if (resp.isSuccessful) resp.body().orEmpty() else null
    } catch (e: Exception) {
        null
    }

    /** Start an inward from the reorder list at the top-up quantities. */
    fun startPurchaseFromReorder(items: List<ProductCacheEntity>) {
        // Each product is added at its suggested top-up quantity and its purchase price; retail
        // values that are zero or below are sent as no new price.
        items.forEach { p ->
            addOrUpdatePurchaseItem(
                InwardItemDraft(
                    product = p,
                    quantity = p.suggestedOrderQty(),
                    unitPrice = p.purchasePrice,
                    taxRate = p.taxRate,
                    newMrp = p.retailMrp.takeIf { it > 0 },
                    newSellingPrice = p.retailSellingPrice.takeIf { it > 0 },
                )
            )
        }
        // The sub-tab is set directly rather than through selectPurchaseSubTab, so switching to
        // the entry tab here does not reload the invoice lists.
        _uiState.update { it.copy(purchaseSubTab = 0) }
    }

    /**
     * Stamp the GSTR-1 return for a month as done: lock the books on the server through the given date,
     * with an audit reason.
     */
    fun markGstr1Filed(lockedThrough: String, monthLabel: String, onResult: (String) -> Unit) {
        viewModelScope.launch {
            try {
                // The lock carries the through-date and an audit reason naming the month, for
                // example "GSTR-1 filed for" followed by the month label.
                val res = apiService.lockPeriod(
                    PeriodLockRequest(lockedThrough, "GSTR-1 filed for $monthLabel")
                )
                if (res.isSuccessful) {
                    onResult("Books locked through $monthLabel. Changes to that month now need the owner.")
                } else {
                    val detail = try {
                        // The server's detail field is used when the error body is a JSON object
                        // that has one; any other body yields null and the status-code message
                        // below.
                        JsonParser.parseString(res.errorBody()?.string().orEmpty()).asJsonObject.get("detail")?.asString
                    } catch (_: Exception) { null }
                    onResult(detail ?: "The books were not locked (${res.code()}).")
                }
            } catch (e: Exception) {
                // A thrown exception, network or otherwise, is reported as the books not being
                // locked.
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

    fun setInventoryStockFilter(filter: InventoryStockFilter) {
        _uiState.update { it.copy(inventoryStockFilter = filter) }
    }

    fun setInventoryFilterLowStockOnly(enabled: Boolean) {
        // Turning the toggle off always returns to All, even if OutOfStock was the filter in use.
        _uiState.update { it.copy(inventoryStockFilter = if (enabled) InventoryStockFilter.LowStock else InventoryStockFilter.All) }
    }

    fun openAdjustmentDialog(product: ProductCacheEntity) {
        // The earlier error is cleared so a message from a previous adjustment does not appear in
        // the newly opened dialog.
        _uiState.update { it.copy(selectedProductForAdjustment = product, showAdjustmentDialog = true, error = null) }
    }

    fun closeAdjustmentDialog() {
        _uiState.update { it.copy(selectedProductForAdjustment = null, showAdjustmentDialog = false, error = null) }
    }

    fun recordStockAdjustment(product: ProductCacheEntity, adjustmentType: String, delta: Double, notes: String) {
        // A zero delta changes nothing, so it is rejected before any request is made.
        if (delta == 0.0) {
            _uiState.update { it.copy(error = "Adjustment delta cannot be 0") }
            return
        }
        // The submitting flag is raised before the coroutine starts, so the dialog can show
        // progress at once; the request itself and its outcome are handled by
        // StockAdjustmentRecorder, which is given this view model and the product.
        _uiState.update { it.copy(isSubmittingAdjustment = true, error = null) }
        viewModelScope.launch {
            StockAdjustmentRecorder(adjustmentType, delta, notes, this@BackOfficeViewModel, product).invoke()
        }
    }

    /**
     * All four message fields are cleared together, so one dismiss hides any error, success or
     * info banner.
     */
    fun dismissMessages() { _uiState.update { it.copy(errorMessage = null, successMessage = null, message = null, error = null) } }

    // Quick Restock logic
    fun openQuickRestock(product: ProductCacheEntity) {
        // The sheet opens with quantity 1, no vendor, an empty bill number, price 0 and the
        // product's own tax rate, and the server prefill below may then replace the vendor, price
        // and tax rate.
        _uiState.update { it.copy(
            showQuickRestock = true,
            quickRestockProduct = product, quickRestockVendor = null,
            quickRestockQty = 1.0, quickRestockBillNo = "",
            quickRestockPrice = 0.0, quickRestockTaxRate = product.taxRate,
            quickRestockError = null
        ) }
        // Prefill vendor, price and tax rate from the last purchase of this product
        viewModelScope.launch {
            try {
                // A blank vendor id skips the cache lookup; an unsuccessful response leaves the
                // sheet as opened.
                val response = apiService.getLastVendor(product.id)
                if (response.isSuccessful) {
                    val body = response.body()
                    val vendor = body?.vendorId?.takeIf { it.isNotBlank() }?.let {
                        database.partyCacheDao().getById(it)
                    }
                    // Each field falls back to its current value when the response lacks it or the
                    // vendor is not in the party cache.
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

    fun confirmQuickRestock() {
        // The state is read once here; postQuickRestock later gets this snapshot, so edits made
        // after confirming do not reach the posted restock.
        val state = _uiState.value
        val product = state.quickRestockProduct ?: return
        val vendor = state.quickRestockVendor
        if (vendor == null) {
            _uiState.update { it.copy(quickRestockError = "Choose a supplier before restocking.") }
            return
        }
        // Zero and negative quantities are both refused.
        if (state.quickRestockQty <= 0.0) {
            _uiState.update { it.copy(quickRestockError = "Quantity must be greater than 0.") }
            return
        }
        val branchId = state.defaultBranchId
        // With no branch yet, the branch is resolved first and this method is called again; that
        // second call finds defaultBranchId set, re-reads the state and goes on to post.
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
        // The error is cleared and the saving flag raised before the request, so a double tap sees
        // the sheet as busy.
        _uiState.update { it.copy(quickRestockError = null, quickRestockSaving = true) }
        viewModelScope.launch {
            postQuickRestock(vendor, state, branchId, product)
        }
    }

    fun selectPurchaseSubTab(tab: Int) {
        _uiState.update { it.copy(purchaseSubTab = tab) }
        // Sub-tabs 0 and 1 reload drafts and history from the server; any other tab only switches
        // the view.
        when (tab) {
            0, 1 -> loadPurchaseInvoices()
            else -> Unit
        }
    }

    fun loadPurchaseHsnSummary(monthsBack: Int) {
        // PurchaseHsnSummaryLoader is given the number of months back and this view model and does
        // the loading.
        viewModelScope.launch { PurchaseHsnSummaryLoader(monthsBack, this@BackOfficeViewModel).load() }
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
                // Each line is sent with its own tax figures; the taxable and GST override fields
                // stay null unless set on the draft line, as resumeDraft does when a stored
                // taxable value differs.
                RawPurchaseItemRequest(
                    productId = it.product.id,
                    quantity = it.quantity,
                    unitPrice = it.unitPrice,
                    taxRate = it.taxRate,
                    batchNumber = it.batchNumber,
                    expiryDate = it.expiryDate,
                    mfgDate = it.mfgDate,
                    newRetailMrp = it.newMrp,
                    newSellingPrice = it.newSellingPrice,
                    hsnCode = it.hsnCode,
                    discountAmount = it.discount,
                    taxableValue = it.taxableOverride,
                    cgstAmount = it.cgstOverride,
                    sgstAmount = it.sgstOverride,
                    igstAmount = it.igstOverride,
                )
            },
        )

    /** Fetches the money accounts once; later calls keep the loaded list. */
    fun loadMoneyAccounts(): Job = viewModelScope.launch {
        // The fetch runs only while the list is empty; an exception or a missing body leaves it
        // empty, so a later call tries again, and an empty list from the server does the same.
        if (moneyAccounts.value.isEmpty()) {
            runCatching { apiService.getMoneyAccounts().body() }
                .getOrNull()
                ?.let { moneyAccounts.value = it }
        }
    }

    fun previewPurchase() {
        val state = _uiState.value
        // Without a branch, a vendor and at least one line, the preview is left exactly as it was.
        val branchId = state.defaultBranchId ?: return
        if (state.purchaseVendor != null && state.purchaseItems.isNotEmpty()) {
            // Reset before the request: since every answer below carries a list, a null first
            // element only ever means the preview has not come back yet.
            purchasePreview.value = null to null
            viewModelScope.launch {
                try {
                    // No client UUID is sent with a preview.
                    val res = apiService.previewPurchase(purchaseRequest(state, branchId, null))
                    purchasePreview.value = if (res.isSuccessful) {
                        (res.body()?.entries ?: emptyList()) to null
                    } else {
                        emptyList<EntryDto>() to res.problem()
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
            // The sheet goes as a multipart part named "file" with an octet-stream type; the
            // column mapping, when given, is sent as a JSON array in a text part, and is left out
            // entirely when null.
            val body = bytes.toRequestBody("application/octet-stream".toMediaTypeOrNull())
            val part = MultipartBody.Part.createFormData("file", filename, body)
            val map = mapping?.let { Gson().toJson(it).toRequestBody("text/plain".toMediaTypeOrNull()) }
            val res = apiService.purchaseSheetRows(part, map)
            // A success returns the parsed rows with no error, and a rejection returns no rows
            // with the server's explanation.
            if (res.isSuccessful) res.body() to null else null to res.problem()
        } catch (e: Exception) {
            null to "Can't reach the server."
        }
    }

    fun addOrUpdatePurchaseItem(item: InwardItemDraft) {
        // The whole line list is replaced inside a single update, so the change cannot interleave
        // with another edit of the state.
        _uiState.update { it.copy(purchaseItems = updateInwardLines(it.purchaseItems, item)) }
    }

    suspend fun resolvePurchaseBarcode(code: String, prefix: String, mode: String): CatalogScan? =
        database.productCacheDao().resolveBarcode(code, prefix, mode)

    /**
     * Create a new catalog item from [form] and add it to the purchase being entered.
     */
    suspend fun createItemForPurchase(form: ItemFormData): Pair<Boolean, String?> {
        val (entity, error) = apiService.createCatalogItem(form)
        // A failed create returns the server's error, or a generic message when there is none, and
        // adds nothing to the purchase.
        if (entity == null) return false to (error ?: "Could not create the item.")
        database.productCacheDao().upsertAll(listOf(entity))
        // The new item joins the purchase at quantity 1 and the form's cost price; an MRP or
        // selling price of zero or below is treated as no new retail price.
        addOrUpdatePurchaseItem(
            InwardItemDraft(
                product = entity, quantity = 1.0,
                unitPrice = form.costPrice,
                taxRate = form.taxRate,
                newMrp = form.mrp.takeIf { it > 0 },
                newSellingPrice = form.sellingPrice.takeIf { it > 0 },
            ),
        )
        return true to null
    }

    /** Discard the purchase draft being edited and start a clean one. */
    fun resetPurchaseWizard() {
        // The client UUID and the draft id are cleared so that nothing from the discarded draft
        // carries over.
        pendingPurchaseClientUuid = null
        // Locale.US keeps the ISO date in ASCII digits; the same day becomes both the invoice and
        // the received date.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        // The custom fields are cleared as well, so purchaseRequest does not send the old
        // purchase's values with the next one.
        purchaseFields.clear()
        _uiState.update {
            // ITC eligibility starts on for every store except restaurants, and payment starts as
            // cash with nothing paid.
            it.copy(
                inwardErrorMessage = null,
                purchaseItems = emptyList(),
                purchaseVendorInvoiceNumber = "",
                purchaseInvoiceDate = today,
                purchaseReceivedDate = today,
                purchaseIsItcEligible = !StoreProfile.current.isRestaurant,
                purchaseFreightCharges = 0.0,
                purchaseVendor = null,
                purchasePaidAmount = 0.0,
                purchasePaymentMode = "CASH",
                draftInvoiceId = null,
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
                // The request carries the returned lines, the reason, the settlement choice and an
                // optional date, which is sent as null when not given.
                val response = apiService.returnPurchaseGoods(
                    invoiceId,
                    PurchaseReturnRequest(lines, reason, settlement, date),
                )
                val body = response.body()
                if (response.isSuccessful && body != null) {
                    // The amount is formatted with two decimals in Locale.US; for example 1234.5
                    // is shown as "₹1234.50".
                    onResult(
                        true,
                        "Debit note ${body.debitNoteNumber} for ₹" +
                            "%.2f".format(Locale.US, body.amount) + " recorded.",
                    )
                    // The catalogue refresh runs only after a recorded return and after the
                    // callback, so stock counts catch up without delaying the confirmation.
                    refreshCatalog(database)
                } else {
                    val msg = try {
                        JsonParser.parseString(
                            response.errorBody()?.string().orEmpty(),
                        ).asJsonObject.get("detail")?.asString
                    } catch (_: Exception) { null }
                    // The server's detail is shown when the error body is a JSON object that has
                    // one; otherwise the status code is.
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
            // The loading flag is raised before the calls and lowered in both the success and the
            // exception path.
            _uiState.update { cur -> cur.copy(isLoadingPurchases = true) }
            try {
                // Drafts and history are fetched in parallel.
                val (draftsRes, historyRes) = coroutineScope {
                    // coroutineScope waits for both requests; if either throws, the other is
                    // cancelled and the exception reaches the catch below.
                    with(PurchaseInvoicePairLoader(this@BackOfficeViewModel)) { load() }
                }

                _uiState.update { cur ->
                    cur.copy(
                        isLoadingPurchases = false,
                        purchaseDraftsList = if (draftsRes.isSuccessful) {
                            draftsRes.body()?.results ?: emptyList()
                        } else cur.purchaseDraftsList,
                        purchaseHistoryList = if (historyRes.isSuccessful) {
                            historyRes.body()?.results ?: emptyList()
                        } else cur.purchaseHistoryList,
                    )
                }
            } catch (_: Exception) {
                // On an exception only the loading flag changes; both lists keep their previous
                // contents.
                _uiState.update { cur ->
                    cur.copy(isLoadingPurchases = false)
                }
            }
        }
    }

    /**
     * The server's own explanation for a failed call, falling back
     * to a generic status line.
     */
    internal fun errorDetail(response: Response<*>): String =
        try {
            // A blank body gives the HTTP reason phrase, or "Server error (code)" when that is
            // blank too; a JSON object body gives its detail, then its error field; any other body
            // lands in the catch. For example, a 404 with an empty body and an empty reason gives
            // "Server error (404)".
            val body = response.errorBody()?.string()
            if (body.isNullOrBlank()) {
                response.message().ifBlank { "Server error (${response.code()})" }
            } else {
                val obj = JsonParser.parseString(body).asJsonObject
                obj.get("detail")?.asString
                    ?: obj.get("error")?.asString
                    ?: "Server error (${response.code()})"
            }
        } catch (_: Exception) {
            "Server error (${response.code()})"
        }

    fun resumeDraft(draft: PurchaseInvoiceResponse) {
        // The vendor is taken from the cached parties; when it is not there but the draft has a
        // vendor id, a party entry is built from the draft's own vendor fields, named "Vendor" if
        // the name is missing, with its state derived from the GSTIN; a blank id leaves no vendor.
        val vendor = allParties.value.firstOrNull { it.id == draft.vendorId }
            ?: if (!draft.vendorId.isNullOrBlank()) PartyCacheEntity(draft.vendorId, draft.vendorName ?: "Vendor", "VENDOR", draft.vendorPhone ?: "", draft.vendorGstin ?: "", StoreProfile.stateFor(draft.vendorGstin), 0.0, 0.0) else null
        // Matches against the product list currently held by allProducts, not a fresh database
        // read.
        val products = allProducts.value
        // Items whose product is no longer cached are dropped; the invoice's taxable value is kept only when it differs from qty × price − discount.
        val drafts = draft.items.mapNotNull { item ->
            val product = products.firstOrNull { it.id == item.productId } ?: return@mapNotNull null
            // Example: quantity 2 at 50.00 with 5.00 discount is 95.00; a stored taxable value of
            // 95.00 gives no override, while 96.00 is kept as one, since the gap exceeds 0.004. A
            // blank HSN code falls back to the product's, and a missing batch number becomes an
            // empty one.
            InwardItemDraft(id = item.id, product = product, quantity = item.quantity, unitPrice = item.unitPrice, taxRate = item.taxRate, batchNumber = item.batchNumber ?: "", expiryDate = item.expiryDate, mfgDate = item.mfgDate, newMrp = item.newRetailMrp, newSellingPrice = item.newSellingPrice, hsnCode = item.hsnCode.takeIf { it.isNotBlank() } ?: product.hsnCode, discount = item.discountAmount, taxableOverride = if (item.taxableValue > 0.0 && kotlin.math.abs(item.taxableValue - (item.quantity * item.unitPrice - item.discountAmount)) > 0.004) item.taxableValue else null)
        }
        // Setting draftInvoiceId marks the wizard as editing this draft, which deleteDraft later
        // checks before resetting.
        _uiState.update { it.copy(draftInvoiceId = draft.id, purchaseVendor = vendor, purchaseVendorInvoiceNumber = draft.vendorInvoiceNumber, purchaseInvoiceDate = draft.invoiceDate, purchaseReceivedDate = draft.receivedDate, purchaseIsItcEligible = draft.isItcEligible, purchaseFreightCharges = draft.freightCharges, purchasePaidAmount = draft.paidAmount, purchasePaymentMode = draft.paymentMode, purchaseNotes = draft.notes, purchaseItems = drafts) }
    }

    fun deleteDraft(draftId: String, context: Context? = null) {
        viewModelScope.launch {
            try {
                // Only a successful delete changes anything; a rejection or an exception leaves
                // the wizard and the lists as they were and shows nothing.
                val response = apiService.deletePurchaseInvoice(draftId)
                if (response.isSuccessful) {
                    // If the deleted draft is the one open in the wizard, the wizard is cleared as
                    // well.
                    if (_uiState.value.draftInvoiceId == draftId) resetPurchaseWizard()
                    loadPurchaseInvoices()
                    // The toast is shown only when a context is passed.
                    if (context != null) Toast.makeText(context, "Draft deleted", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {  }
        }
    }

    fun dismissPurchaseSuccessDialog() { _uiState.update { it.copy(completedPurchaseInvoice = null, showPurchaseSuccessDialog = false) } }

    fun selectGstSubTab(subTab: Int) {
        _uiState.update { it.copy(gstSubTab = subTab) }
    }

    /** Switch the GST period and reload the GST reports. */
    fun selectGstMonth(monthsBack: Int) {
        _uiState.update { it.copy(gstMonthsBack = monthsBack) }
        // The reload cancels any load still running for the previous period.
        loadGstReports()
    }

    /** Date range for the selected GST period — month, or quarter for composition. */
    private fun gstRange(): Pair<String, String> {
        // For composition stores the same gstMonthsBack value counts quarters back, so 1 means the
        // previous quarter rather than the previous month.
        return if (StoreProfile.current.isComposition()) quarterRange(_uiState.value.gstMonthsBack)
        else Pair(AccountDates.monthStart(_uiState.value.gstMonthsBack), AccountDates.monthEnd(_uiState.value.gstMonthsBack))
    }

    /** Open the GST settle sheet — loads this period's settlement plan. */
    fun openGstSettle() {
        // The sheet opens busy with no plan and no error, so the previous period's plan is not
        // shown while the new one loads.
        _uiState.update { it.copy(showGstSettle = true, gstSettlePlan = null, gstSettleError = null, gstSettleBusy = true) }
        val (from, to) = gstRange()
        viewModelScope.launch {
            try {
                val response = apiService.getGstSettlePlan(from, to)
                val plan = response.body()
                // A successful call with no body is treated as a failure, just like an error
                // status.
                val err = if (!response.isSuccessful || plan == null) {
                    gstDetail(response.errorBody()?.string()) ?: "Couldn't load the GST payment (${response.code()})."
                } else null
                _uiState.update { it.copy(gstSettleBusy = false, gstSettlePlan = plan, gstSettleError = err) }
            } catch (e: Exception) {
                _uiState.update { it.copy(gstSettleBusy = false, gstSettleError = "Can't reach the server. Check the connection and try again.") }
            }
        }
    }

    fun closeGstSettle() {
        _uiState.update { it.copy(showGstSettle = false, gstSettlePlan = null, gstSettleError = null) }
    }

    /** Records a GST challan payment against the current GST range. */
    fun recordGstPayment(date: String, paidFromId: String?, challan: String) {
        // The range is read at call time, so the payment is recorded against whichever period is
        // selected at that moment.
        val (start, end) = gstRange()
        _uiState.update { it.copy(gstSettleBusy = true, gstSettleError = null) }
        viewModelScope.launch {
            try {
                val response = apiService.postGstSettle(
                    mapOf(
                        "start" to start,
                        "end" to end,
                        "date" to date,
                        "paid_from_id" to paidFromId,
                        "challan" to challan,
                    )
                )
                val body = response.body()
                if (response.isSuccessful && body != null) {
                    // The plan returned by the server replaces the one shown, and the busy flag is
                    // cleared in the same update.
                    _uiState.update {
                        it.copy(
                            gstSettlePlan = body.copy(vouchers = body.vouchers),
                            gstSettleBusy = false,
                        )
                    }
                } else {
                    _uiState.update {
                        it.copy(
                            gstSettleBusy = false,
                            gstSettleError =
                                gstDetail(response.errorBody()?.string())
                                    ?: "The GST payment was not recorded (${response.code()}).",
                        )
                    }
                }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        gstSettleBusy = false,
                        gstSettleError = "Can't reach the server — the GST payment was not recorded.",
                    )
                }
            }
        }
    }

    /**
     * Pulls the backend's `detail` out of an error body — a missing field or
     * an unparseable body simply yields null, so every GST call keeps its
     * generic fallback message.
     */
    private fun gstDetail(raw: String?): String? = try {
        JsonParser.parseString(raw ?: "")
            .asJsonObject["detail"]?.asString
    } catch (e: Exception) {
        null
    }

    /** offset 0 = current quarter, 1 = previous quarter. */
    fun quarterRange(quartersBack: Int): Pair<String, String> {
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val cal = java.util.Calendar.getInstance()
        // The day is set to 1 first, so that moving the month cannot roll over; the 31st moved
        // into a 30-day month would otherwise spill into the following month.
        cal.set(java.util.Calendar.DAY_OF_MONTH, 1)
        // Integer division snaps the zero-based month to the first month of its quarter; for
        // example May, index 4, gives 4 / 3 * 3 = 3, which is April.
        val startMonth = (cal.get(java.util.Calendar.MONTH) / 3 * 3)
        cal.set(java.util.Calendar.MONTH, startMonth)
        // Each quarter back moves three months earlier; from an April start, quartersBack = 1
        // gives a January start.
        cal.add(java.util.Calendar.MONTH, -3 * quartersBack)
        val start = sdf.format(cal.time)
        // Two months on from the quarter's first month is its last month, and the day is then set
        // to that month's actual last day, so a January start ends on March 31.
        cal.add(java.util.Calendar.MONTH, 2)
        cal.set(
            java.util.Calendar.DAY_OF_MONTH,
            cal.getActualMaximum(java.util.Calendar.DAY_OF_MONTH)
        )
        val end = sdf.format(cal.time)
        return start to end
    }

    fun loadGstReports() {
        // Cancelling the previous job makes a slower earlier request unable to write its figures
        // after this one starts.
        gstJob?.cancel()
        // All tables and the error are cleared up front, so the screen never shows the previous
        // period's figures under the new period.
        _uiState.update {
            it.copy(
                isLoadingGst = true,
                gstr1Table12 = null,
                gstr1Table13 = null,
                gstr1Table4 = null,
                gstr3bSummary = null,
                gstErrorMessage = null,
            )
        }
        gstJob = viewModelScope.launch {
            val (start, end) = gstRange()
            val profile = StoreProfile.current
            // An unregistered store just stops loading, leaving every table empty and no error
            // shown.
            if (!profile.isRegistered()) {
                _uiState.update { it.copy(isLoadingGst = false) }
                return@launch
            }
            // Shown when a report request fails without a specific
            // `detail` from the backend.
            val fallback = "Couldn't load the GST figures. Check the connection and try again."
            try {
                // Composition stores get only the GSTR-3B summary call, used for CMP-08 figures; a
                // failure there shows the server's detail or the status code.
                if (profile.isComposition()) {
                    val response = apiService.getGstr3bSummary(start, end)
                    _uiState.update {
                        it.copy(
                            isLoadingGst = false,
                            gstr3bSummary = response.takeIf { r -> r.isSuccessful }?.body(),
                            gstErrorMessage = if (response.isSuccessful) null
                                else gstDetail(response.errorBody()?.string())
                                    ?: "Couldn't load the CMP-08 figures (${response.code()}).",
                        )
                    }
                } else {
                    // The four reports are fetched through GstReportsLoader and destructured in a
                    // fixed order: table 12, table 13, table 4, then the GSTR-3B summary.
                    val (t12Res, t13Res, t4Res, gstr3bRes) = GstReportsLoader(this@BackOfficeViewModel, start, end).load()
                    // If any report was rejected, show why instead of a
                    // partly blank set of reports.
                    val failed = listOf(t12Res, t13Res, t4Res, gstr3bRes).firstOrNull { !it.isSuccessful }
                    if (failed != null) {
                        val detail = gstDetail(failed.errorBody()?.string())
                        _uiState.update {
                            it.copy(
                                isLoadingGst = false,
                                gstErrorMessage = detail ?: fallback,
                            )
                        }
                        return@launch
                    }
                    _uiState.update {
                        it.copy(
                            isLoadingGst = false,
                            gstr1Table12 = t12Res.body(),
                            gstr1Table13 = t13Res.body(),
                            gstr1Table4 = t4Res.body(),
                            gstr3bSummary = gstr3bRes.body(),
                        )
                    }
                }
            } catch (e: CancellationException) {
                // A superseded load — let cancellation propagate.
                throw e
            } catch (e: IOException) {
                // Network failures raised as IOException get a connection message instead of the
                // generic one below.
                _uiState.update {
                    it.copy(
                        isLoadingGst = false,
                        gstErrorMessage = "Can't reach the server. Check the connection and try again.",
                    )
                }
            } catch (e: Exception) {
                // Any other exception is logged under the "BackOffice" tag before the generic
                // message is shown.
                Log.e("BackOffice", "GST reports failed", e)
                _uiState.update {
                    it.copy(
                        isLoadingGst = false,
                        gstErrorMessage = "Something went wrong showing this report.",
                    )
                }
            }
        }
    }

    /** Shares the named report for the GST date range as plain-text CSV. */
    fun shareCsvReport(context: Context, reportName: String) {
        viewModelScope.launch {
            try {
                val (from, to) = gstRange()
                // The report is asked for by name over the current GST range.
                val response = apiService.downloadReportCsv(reportName = reportName, startDate = from, endDate = to)
                if (!response.isSuccessful || response.body() == null) {
                    Toast.makeText(context, "Couldn't get the file (${response.code()})", Toast.LENGTH_SHORT).show()
                    return@launch
                }
                // The whole CSV is sent as plain text in EXTRA_TEXT, so no file is written for
                // this share.
                val csvString = response.body()!!.string()
                
                val sendIntent: Intent = Intent().apply {
                    action = Intent.ACTION_SEND
                    type = "text/plain"
                    putExtra(Intent.EXTRA_SUBJECT, "GST report")
                    putExtra(Intent.EXTRA_TEXT, csvString)
                }
                val shareIntent = Intent.createChooser(sendIntent, "Share as CSV")
                context.startActivity(shareIntent)
            } catch (e: Exception) {
                Toast.makeText(context, "Can't reach the server", Toast.LENGTH_SHORT).show()
            }
        }
    }

    fun exportGstr1OfflineJson(context: Context) {
        viewModelScope.launch {
            try {
                val (from, to) = gstRange()
                // Return period as MMYYYY, taken from the ISO start date
                val period = from.substring(5, 7) + from.substring(0, 4)
                val response = apiService.downloadGstr1OfflineJson(fp = period, startDate = from, endDate = to)
                if (!response.isSuccessful || response.body() == null) {
                    val detail = runCatching {
                        JsonParser.parseString(response.errorBody()?.string().orEmpty()).asJsonObject
                            .get("detail")?.asString
                    }.getOrNull()
                    val msg = detail ?: "Couldn't make the GSTR-1 file (${response.code()})"
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                    return@launch
                }
                val bytes = response.body()!!.bytes()
                // Files go in a "gst" folder under the app's cache directory; exporting the same
                // period again overwrites the earlier file.
                val dir = File(context.cacheDir, "gst").apply { mkdirs() }
                val file = File(dir, "GSTR1_$period.json").apply { writeBytes(bytes) }
                // FileProvider.getUriForFile throws unless a provider with this authority is set
                // up to cover the cache folder; that exception lands in the catch below.
                val uri = FileProvider.getUriForFile(
                    context, "${context.packageName}.fileprovider", file
                )
                val sendIntent = Intent().apply {
                    action = Intent.ACTION_SEND
                    type = "application/json"
                    putExtra(Intent.EXTRA_SUBJECT, "GSTR-1 file for the GST portal")
                    putExtra(Intent.EXTRA_STREAM, uri)
                    // The send intent carries the read grant so the receiving app can open the
                    // content URI.
                    flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                }
                val shareIntent = Intent.createChooser(sendIntent, "Send GSTR-1 file")
                // The chooser also gets the read grant, plus FLAG_ACTIVITY_NEW_TASK so it can be
                // started from a context that is not an activity.
                shareIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
                context.startActivity(shareIntent)
            } catch (e: Exception) {
                Toast.makeText(context, "Can't reach the server", Toast.LENGTH_LONG).show()
            }
        }
    }

    fun exportGstr1Excel(context: Context) {
        viewModelScope.launch {
            try {
                val (from, to) = gstRange()
                // Return period as MMYYYY, taken from the ISO start date
                val period = from.substring(5, 7) + from.substring(0, 4)
                val response = apiService.downloadGstr1Excel(startDate = from, endDate = to)
                if (!response.isSuccessful || response.body() == null) {
                    val detail = runCatching {
                        JsonParser.parseString(response.errorBody()?.string().orEmpty()).asJsonObject
                            .get("detail")?.asString
                    }.getOrNull()
                    val msg = detail ?: "Couldn't make the GSTR-1 Excel file (${response.code()})"
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                    return@launch
                }
                val dir = File(context.cacheDir, "gst").apply { mkdirs() }
                val bytes = response.body()!!.bytes()
                val file = File(dir, "GSTR1_$period.xlsx").apply { writeBytes(bytes) }
                val uri = FileProvider.getUriForFile(
                    context, "${context.packageName}.fileprovider", file
                )
                val sendIntent = Intent().apply {
                    action = Intent.ACTION_SEND
                    // This is the standard MIME type for an .xlsx workbook.
                    type = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
                    putExtra(Intent.EXTRA_SUBJECT, "GSTR-1 Excel file")
                    putExtra(Intent.EXTRA_STREAM, uri)
                    flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                }
                val shareIntent = Intent.createChooser(sendIntent, "Send GSTR-1 Excel file")
                shareIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
                context.startActivity(shareIntent)
            } catch (e: Exception) {
                Toast.makeText(context, "Can't reach the server", Toast.LENGTH_LONG).show()
            }
        }
    }

    // Barcode labels
    fun openBarcodeLabelDialog(product: ProductCacheEntity) {
        // The dialog's open flag and the product it labels are set together and cleared together
        // on close.
        _uiState.update { it.copy(showBarcodeLabelDialog = true, selectedProductForLabel = product) }
    }

    fun closeBarcodeLabelDialog() {
        _uiState.update { it.copy(showBarcodeLabelDialog = false, selectedProductForLabel = null) }
    }
}
