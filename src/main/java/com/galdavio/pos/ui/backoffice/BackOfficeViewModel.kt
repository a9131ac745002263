package com.galdavio.pos.ui.backoffice

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonParser
import com.galdavio.pos.data.local.PosDatabase
import com.galdavio.pos.data.local.entities.ActiveShiftEntity
import com.galdavio.pos.data.local.entities.InvoiceEntity
import com.galdavio.pos.data.local.entities.PartyCacheEntity
import com.galdavio.pos.data.local.entities.ProductCacheEntity
import com.galdavio.pos.data.remote.AccountsSummaryDto
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.ApiService
import com.galdavio.pos.data.remote.EntryDto
import com.galdavio.pos.data.remote.LedgerDto
import com.galdavio.pos.data.store.DeviceBranch
import kotlinx.coroutines.Job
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

class BackOfficeViewModel(
    private val database: PosDatabase,
    private val apiService: ApiService = ApiClient.service,
) : ViewModel() {

    private var gstJob: Job? = null
    private var pendingPurchaseClientUuid: String? = null

    private val _uiState = MutableStateFlow(BackOfficeUiState())
    val uiState: StateFlow<BackOfficeUiState> = _uiState.asStateFlow()

    /**
     * Anything this block runs synchronously must not read properties declared below it, because
     * Kotlin runs initializers in declaration order and those are still unset here.
     */
    init {
        loadGstReports()
        loadPurchaseInvoices()
        loadBranches()
        restorePurchaseDraft()
        // Keep the in-progress purchase saved as a draft while it changes
        viewModelScope.launch {
            // Designs are sorted so that reordering them alone does not produce a different draft
            // and trigger another save.
            _uiState.map {
                PurchaseDraftUiState(
                    vendorId  = it.purchaseVendor?.id,
                    number    = it.purchaseNumber,
                    designs   = it.purchaseDesigns.sorted(),
                    items     = it.purchaseItems.map { d -> PurchaseDraftItem(d.product.id, d.qty, d.price, d.tax, d.mrp, d.sellingPrice) },
                    sealed    = it.purchaseSealed,
                ) to it.inwardHistory
            }.distinctUntilChanged().collect { (draft, history) ->
                val key = if (history.isNotEmpty()) null else draft.vendorId?.ifBlank { null }?.let { "purchase" }
                // A draft is stored under "purchase" only while a vendor is chosen and there is no
                // inward history. Otherwise both arguments are null.
                DeviceBranch.saveDraft(key, if (key != null) com.google.gson.Gson().toJson(draft) else null)
            }
        }
    }

    // ── Reactive Room flows ─────────────────────────────────────────────────
    val allProducts: StateFlow<List<ProductCacheEntity>> = database.productCacheDao()
        .getAllProductsFlow()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * WhileSubscribed(5_000) keeps the Room query running for 5 s after the last collector leaves,
     * so a brief resubscribe reuses it.
     */
    val allParties: StateFlow<List<PartyCacheEntity>> = database.partyCacheDao()
        .getAllPartiesFlow()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val allInvoices: StateFlow<List<InvoiceEntity>> = database.invoiceDao()
        .observeAllInvoices()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val activeShift: StateFlow<ActiveShiftEntity?> = database.shiftDao()
        .getActiveShiftFlow()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    // Derived flows — recompute instantly whenever source data changes
    val lowStockProducts: StateFlow<List<ProductCacheEntity>> = allProducts.map { products ->
        products.filter { it.currentStock <= it.reorderLevels }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * A code that appears with two different names yields two entries.
     */
    val categories: StateFlow<List<Pair<String,String>>> = allProducts.map { products ->
        products.map { it.categoryCode to it.categoryName }.distinct().sortedBy { it.second }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val openExpiring = MutableStateFlow(false)

    /**
     * The date is taken on each emission, so a day change is picked up only when invoices next
     * change. The US locale keeps the digits in the stored yyyy-MM-dd form.
     */
    val todaySalesTotal: StateFlow<Double> = allInvoices.map { invoices ->
        val todayStr = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(java.util.Date())
        // Only "Sale" invoices are counted. A totalAmount that fails to parse adds 0.
        invoices.filter { it.saleDate == todayStr && it.invoiceType == "Sale" }
            .sumOf { it.totalAmount.toDoubleOrNull() ?: 0.0 }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0.0)

    // ── Ledger financial summary (derived from local parties) ──
    private val _accountsSummary = MutableStateFlow<AccountsSummaryDto?>(null)
    val accountsSummary: StateFlow<AccountsSummaryDto?> = _accountsSummary.asStateFlow()
    val totalReceivables: StateFlow<Double> = allParties.map { parties ->
        parties.sumOf { DsParserService.memberAmountOf(it.memberCode, "accountsReceivable") }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0.0)
    val totalPayables: StateFlow<Double> = allParties.map { parties ->
        parties.sumOf { DsParserService.memberAmountOf(it.memberCode, "accountsPayable") }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0.0)

    // ── Inventory drill-in ─────
    val inventoryProducts: StateFlow<List<ProductCacheEntity>> = combine(
        allProducts,
        _uiState.map { it.inventorySearch to it.inventoryStockFilter }.distinctUntilChanged(),
    ) { products, (query, stockFilter) ->
        val q = query.trim().lowercase()
        // A query that is blank after trimming matches every product. Otherwise it is a
        // case-insensitive substring match on name or code.
        products
            .filter { p ->
                when (stockFilter) {
                    InventoryStockFilter.All -> true
                    // Negative stock also counts as out of stock.
                    InventoryStockFilter.OutOfStock -> p.currentStock <= 0.0
                    // Stock equal to the reorder level counts as low.
                    InventoryStockFilter.LowStock -> p.currentStock <= p.reorderLevels
                }
            }
            .filter { p -> q.isEmpty() || p.name.lowercase().contains(q) || p.code.lowercase().contains(q) }
            .sortedBy { it.name.lowercase() }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // ── Financial ledger drill-in ───
    private val _bookingLedgers = MutableStateFlow<List<LedgerDto>>(emptyList())
    val bookingLedgers: StateFlow<List<LedgerDto>> = _bookingLedgers.asStateFlow()

    // ── Purchase entry ──
    val purchaseFields: SnapshotStateMap<String, String> = mutableStateMapOf()

    // ── Money receipts ────────────────────────────────────────────────────────────
    private val moneyAccounts = MutableStateFlow<List<LedgerDto>>(emptyList())
    // Preview of the purchase entries, paired with a text value.
    private val purchasePreview = MutableStateFlow<Pair<List<EntryDto>, String>?>(null)

    // Restore a saved purchase draft (vendor, number and items) when no purchase is in progress.
    private fun restorePurchaseDraft(): Job =
        viewModelScope.launch {
            val json = DeviceBranch.draft("purchase") ?: return@launch
            // A malformed or partial draft is dropped silently and the purchase screen starts
            // empty.
            runCatching {
                val o = JsonParser.parseString(json).asJsonObject
                // A missing or JSON-null vendor, or one not found in the party cache, restores as
                // no vendor.
                val vendor = o.get("vendor")?.takeIf { !it.isJsonNull }?.asString?.let { database.partyCacheDao().getById(it) }
                // Items whose product is no longer in the local cache are dropped, not restored as
                // placeholders.
                val items = o.getAsJsonArray("items").mapNotNull { el ->
                    val e = el.asJsonObject
                    // MRP and selling price come from the current cached product, not the draft.
                    // Values of zero or less become null.
                    database.productCacheDao().getById(e.get("product").asString)?.let { p ->
                        InwardItemDraft(
                            product = p,
                            qty = e.get("qty").asDouble,
                            price = e.get("price").asDouble,
                            tax = e.get("tax").asDouble,
                            mrp = p.retailMrp.takeIf { it > 0 },
                            sellingPrice = p.retailSellingPrice.takeIf { it > 0 },
                        )
                    }
                }
                // The restore runs asynchronously, so it applies only if the user has not already
                // picked a vendor or added items by the time it finishes.
                if (_uiState.value.purchaseVendor == null && _uiState.value.purchaseItems.isEmpty()) {
                    _uiState.update { it.copy(purchaseVendor = vendor, purchaseNumber = o.get("number")?.asString ?: "", purchaseItems = items) }
                }
            }
        }

}
