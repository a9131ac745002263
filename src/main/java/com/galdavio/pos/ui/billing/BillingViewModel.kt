package com.galdavio.pos.ui.billing

import android.graphics.Bitmap
import androidx.compose.runtime.mutableStateMapOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.galdavio.pos.data.local.PosDatabase
import com.galdavio.pos.data.local.dao.TabWithItems
import com.galdavio.pos.data.local.entities.ActiveShiftEntity
import com.galdavio.pos.data.local.entities.CartItemEntity
import com.galdavio.pos.data.local.entities.CartTabEntity
import com.galdavio.pos.data.local.entities.ChosenModifier
import com.galdavio.pos.data.local.entities.InvoiceEntity
import com.galdavio.pos.data.local.entities.ItemUnit
import com.galdavio.pos.data.local.entities.PartyCacheEntity
import com.galdavio.pos.data.local.entities.ProductCacheEntity
import com.galdavio.pos.data.local.resolveBarcode
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.ApiService
import com.galdavio.pos.data.remote.BatchDto
import com.galdavio.pos.data.remote.CheckoutRequest
import com.galdavio.pos.data.remote.CounterClaimProblem
import com.galdavio.pos.data.remote.RawItemInput
import com.galdavio.pos.data.remote.RawPaymentInput
import com.galdavio.pos.data.remote.ShiftDto
import com.galdavio.pos.data.remote.StockAdjustmentRequest
import com.galdavio.pos.data.remote.UserDto
import com.galdavio.pos.data.remote.VerifyPinRequest
import com.galdavio.pos.data.remote.problem
import com.galdavio.pos.data.remote.toCacheEntity
import com.galdavio.pos.data.store.DeviceBranch
import com.galdavio.pos.data.store.PricingStore
import com.galdavio.pos.data.store.SignedIn
import com.galdavio.pos.data.store.StoreProfile
import com.galdavio.pos.ui.components.KeypadMode
import com.galdavio.pos.ui.components.formatQuantity
import com.galdavio.pos.ui.payments.qrBitmap
import com.galdavio.pos.ui.scanner.ScanNote
import com.galdavio.pos.util.UpiLink
import java.time.OffsetDateTime
import java.util.UUID
import kotlin.math.floor
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The Sell tab: open bills (Room tabs), the catalogue, the customer, the keypad and the
 * cashier/shift/counter of this terminal. The tabs and the shift are Room flows collected from
 * init, so a parked bill survives a restart.
 */
@OptIn(FlowPreview::class)
class BillingViewModel(internal val database: PosDatabase) : ViewModel() {

    internal val _uiState = MutableStateFlow(
        BillingUiState(branchId = DeviceBranch.id, counterId = DeviceBranch.counterId, counterCode = DeviceBranch.counterLabel)
    )
    val uiState: StateFlow<BillingUiState> = _uiState.asStateFlow()

    /** Why this device can't sell (busy counter, plan full); null when it can. */
    val counterProblem = MutableStateFlow<CounterClaimProblem?>(null)

    internal val apiService: ApiService get() = ApiClient.service
    /** One bill write at a time: each reads the stored row or lines, then writes them back. */
    private val writing = Mutex()

    // ── Checkout bookkeeping (the payment sheet sets and reads these) ──
    /** Approval id per cart line id, from self-approval or the manager PIN. */
    val checkoutLineApprovals = mutableMapOf<String, String>()
    data class PendingCheckoutArgs(
        val payments: List<RawPaymentInput>,
        val branchId: String,
        val counterId: String,
        val tenderAmount: Double,
        val creditApprovalId: String?,
    )
    internal var pendingCheckoutArgs: PendingCheckoutArgs? = null
    internal var pendingApprovalItemIds: List<String> = emptyList()
    internal var pendingUndo: UndoBar? = null
    /** Save without opening the invoice view (quick-mode buttons). */
    var oneTapSave = false
    /** What follows a save: "PRINT", "WHATSAPP" or null. */
    val afterSave = MutableStateFlow<String?>(null)
    /** Custom bill fields typed on the payment sheet. */
    val billFields = mutableStateMapOf<String, String>()

    // ── Catalogue ──
    val allProducts: StateFlow<List<ProductCacheEntity>> =
        database.productCacheDao().getAllProductsFlow().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val categoryOptions: StateFlow<List<Pair<String, String>>> = CategoryOptionsFlow(allProducts)
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val hasSoldOften: StateFlow<Boolean> = TopLevelSoldFlow(allProducts)
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)
    /** Top-level products of the selected category chip; "AUTO" starts on "Sold often" when there is any. */
    val gridProducts: StateFlow<List<ProductCacheEntity>> =
        combine(allProducts, SelectedCategoryFlow(_uiState).distinctUntilChanged(), hasSoldOften) { all, selected, often ->
            val top = all.filter { it.parentId == null }
            when (val cat = gridCategory(selected, often)) {
                "ALL" -> top
                "OFTEN" -> top.filter { it.sold30d > 0 }.sortedWith(NameThenByComparator<Any>(SoldDescendingComparator<Any>()))
                else -> top.filter { it.categoryId == cat }
            }
        }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** Past bills for the Bills tab: Room's invoices, kept by checkout and syncInvoices. */
    val allInvoices: StateFlow<List<InvoiceEntity>> =
        database.invoiceDao().observeAllInvoices().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    init {
        viewModelScope.launch { database.cartTabDao().getTabsWithItemsFlow().collect(TabsCollector(this@BillingViewModel)) }
        viewModelScope.launch { database.shiftDao().getActiveShiftFlow().collect(ActiveShiftCollector(this@BillingViewModel)) }
        viewModelScope.launch {
            ProductSearchQueryFlow(_uiState).distinctUntilChanged().debounce(150)
                .collect(ProductSearchCollector(this@BillingViewModel))
        }
        if (ApiClient.hasSession()) refreshSession()
    }

    /**
     * Reloads counter, staff, shift, catalogue and price lists from the server; each step is best-effort.
     * A device that takes bills claims its counter first, which syncs the shift; a busy counter or a
     * full plan becomes [counterProblem].
     */
    fun refreshSession() {
        _uiState.update {
            it.copy(branchId = DeviceBranch.id, counterId = DeviceBranch.counterId, counterCode = DeviceBranch.counterLabel)
        }
        viewModelScope.launch {
            runCatching {
                val staff = apiService.getUsers().body()?.results.orEmpty()
                val me = ApiClient.currentUsername()
                _uiState.update { s ->
                    s.copy(staffUsers = staff, currentCashier = staff.firstOrNull { it.username == me } ?: s.currentCashier)
                }
            }
            val s = _uiState.value
            if (!(DeviceBranch.takesBills && s.counterId != null && claimCounter(s.branchId, s.counterId, null))) syncActiveShift()
            syncCatalog()
            PricingStore.refresh(ApiClient.growth())
        }
    }

    /** Catalogue sync: the branch's product cache from the server replaces the Room copy. */
    internal suspend fun syncCatalog() {
        val products = runCatching { apiService.exportProductCache(DeviceBranch.id).body()?.products }.getOrNull() ?: return
        writeProductCache(products.map { it.toCacheEntity() })
    }

    /** Asks the server for this counter's shift and mirrors it into Room (active_shift). */
    internal suspend fun syncActiveShift() {
        try {
            val resp = apiService.getCurrentShift(_uiState.value.counterId)
            val dto = resp.body()
            when {
                resp.isSuccessful && dto != null && dto.leftOpen == true ->
                    _uiState.update { it.copy(shiftState = ShiftState.LEFT_OPEN, leftOpenShift = dto, shiftError = null) }
                resp.isSuccessful && dto != null -> showShift(dto)
                resp.code() == 404 || resp.code() == 204 -> {
                    database.shiftDao().clearShifts()
                    _uiState.update { it.copy(shiftState = ShiftState.CLOSED, leftOpenShift = null, shiftError = null) }
                }
                else -> _uiState.update { it.copy(shiftState = ShiftState.UNREACHABLE, shiftError = resp.problem()) }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _uiState.update { it.copy(shiftState = ShiftState.UNREACHABLE, shiftError = "Can't reach the server.") }
        }
    }

    /** Mirrors the server's open shift [dto] into Room (active_shift) and opens the till. */
    internal suspend fun showShift(dto: ShiftDto) {
        database.shiftDao().clearShifts()
        database.shiftDao().insertShift(ActiveShiftEntity(
            id = dto.id, counterCode = dto.counterCode ?: "", cashierName = dto.cashierName ?: "",
            openingFloat = dto.openingCashFloat, cashSales = dto.cashSales, upiSales = dto.upiSales,
            pettyExpenses = dto.pettyCashExpenses, paymentsIn = dto.customerCashCollected ?: 0.0,
            cashRefunds = dto.cashRefunds ?: 0.0, status = dto.status,
            startTime = runCatching { OffsetDateTime.parse(dto.startTime).toInstant().toEpochMilli() }
                .getOrDefault(System.currentTimeMillis()),
            serverExpectedCash = dto.expectedCashInDrawer,
        ))
        _uiState.update {
            it.copy(shiftState = ShiftState.OPEN, leftOpenShift = null, shiftError = null,
                shiftCashierIsOwner = dto.cashierIsOwner == true)
        }
    }

    // ── Counter ──

    /** Claims (or renames, with [counterId] null) this device's counter; a busy counter or a full plan becomes [counterProblem]. */
    internal suspend fun claimCounter(branchId: String?, counterId: String?, name: String?): Boolean {
        try {
            val resp = apiService.claimCounter(mapOf(
                "device_id" to DeviceBranch.deviceId, "branch_id" to branchId, "name" to name, "counter_id" to counterId,
            ))
            val counter = resp.body()
            if (resp.isSuccessful && counter != null) {
                DeviceBranch.counterId = counter.id
                DeviceBranch.counterLabel = counter.label
                counterProblem.value = null
                _uiState.update { it.copy(counterId = counter.id, counterCode = counter.label) }
                syncActiveShift()
                return true
            }
            val p = runCatching { Gson().fromJson(resp.errorBody()?.string(), CounterClaimProblem::class.java) }.getOrNull()
            if (p?.code == "COUNTER_BUSY" || p?.code == "PLAN_LIMIT") counterProblem.value = p
            else _uiState.update { it.copy(errorMessage = p?.detail ?: "Couldn't set up this counter.") }
        } catch (e: Exception) {
            _uiState.update { it.copy(errorMessage = "Can't reach the server. Check the connection and try again.") }
        }
        return false
    }

    fun moveCounterHere(counterId: String) {
        viewModelScope.launch { claimCounter(_uiState.value.branchId, counterId, null) }
    }

    // ── Cashier ──

    /** Checks a staff PIN (the switch-cashier pad); the matched user, or null. */
    suspend fun verifyPin(userId: String?, pin: String): UserDto? {
        val resp = apiService.verifyPin(VerifyPinRequest(pin, userId, switchSession = true, counterId = _uiState.value.counterId))
        return if (resp.isSuccessful) resp.body() else null
    }

    fun switchCashier(user: UserDto) {
        // A session switch hands back the new cashier's tokens.
        if (user.access != null && user.refresh != null) {
            ApiClient.saveSession(user.access, user.refresh, user.username, ApiClient.activeFirmId)
        }
        SignedIn.role = user.role
        _uiState.update { it.copy(currentCashier = user, showCashierSwitchDialog = false, isTerminalLocked = false) }
    }

    internal fun isCurrentCashierManager(): Boolean = _uiState.value.currentCashier?.isManagerOrOwner == true

    /** A manager's own approval for [action]; its id, or null when refused or offline. */
    internal suspend fun selfApproval(action: String): String? =
        runCatching { ApiClient.growth().selfApprove(mapOf("action" to action)).body()?.approvalId }.getOrNull()

    // ── Tabs ──

    fun createNewTab() {
        viewModelScope.launch {
            val shop = StoreProfile.current
            val n = (_uiState.value.tabs.mapNotNull { it.tab.title.removePrefix("Bill ").toIntOrNull() }.maxOrNull() ?: 0) + 1
            val tab = CartTabEntity(
                id = UUID.randomUUID().toString(), title = "Bill $n",
                docType = shop.defaultDocType, isGst = shop.chargesTax(shop.defaultDocType),
            )
            database.cartTabDao().insertTab(tab)
            _uiState.update { it.copy(activeTabId = tab.id, selectedParty = null) }
        }
    }

    fun selectTab(tabId: String) {
        _uiState.update { it.copy(activeTabId = tabId, showKeypad = false) }
        viewModelScope.launch { syncPartyWithTab() }
    }

    fun closeTab(tabId: String) {
        viewModelScope.launch { database.cartTabDao().deleteTabById(tabId) }
    }

    fun renameTab(tabId: String, title: String) {
        if (title.isBlank()) return
        viewModelScope.launch {
            writing.withLock {
                val t = database.cartTabDao().getTab(tabId) ?: return@launch
                database.cartTabDao().updateTab(t.copy(title = title.trim(), updatedAt = System.currentTimeMillis()))
            }
        }
    }

    // ── Customer ──

    /** Shows the active tab's customer as [BillingUiState.selectedParty]. */
    internal suspend fun syncPartyWithTab() {
        val partyId = _uiState.value.activeTab?.tab?.partyId
        val party = partyId?.let { database.partyCacheDao().getById(it) }
        _uiState.update { it.copy(selectedParty = party) }
    }

    /** Puts [party] (null = walk-in) on the active bill; prices follow through [reprice]. */
    fun setParty(party: PartyCacheEntity?) {
        val tabId = _uiState.value.activeTab?.tab?.id ?: return
        _uiState.update { it.copy(selectedParty = party, showPartySelector = false) }
        viewModelScope.launch {
            writing.withLock {
                val tab = database.cartTabDao().getTab(tabId) ?: return@launch
                database.cartTabDao().updateTab(tab.copy(partyId = party?.id, partyName = party?.name))
            }
        }
    }

    /** Re-prices unlocked catalogue lines (price lists, schemes, party discount) where they changed. */
    internal suspend fun reprice(tabs: List<TabWithItems>) {
        val branchId = _uiState.value.branchId
        for (t in tabs) {
            val party = t.tab.partyId?.let { database.partyCacheDao().getById(it) }
            writing.withLock { for (item in database.cartTabDao().getItems(t.tab.id)) {
                if (item.productId == null || item.priceLocked) continue
                val product = database.productCacheDao().getProductById(item.productId) ?: continue
                val unit = product.units.find { it.id == item.unitId }
                val p = PricingStore.priceLine(product, unit, item.quantity, party, branchId, null)
                val unitPrice = p.unitPrice + item.modifierExtra * item.unitFactor
                if (unitPrice != item.unitPrice || p.offerDiscount != item.offerDiscount || p.offerName != item.offerName) {
                    database.cartTabDao().updateItem(item.copy(unitPrice = unitPrice, offerDiscount = p.offerDiscount, offerName = p.offerName))
                }
            } }
        }
    }

    // ── Adding items ──

    fun onSearchQueryChange(query: String) = _uiState.update { it.copy(searchQuery = query) }

    fun selectCategory(id: String) = _uiState.update { it.copy(selectedCategory = id) }

    /** A grid or search tap: variants and modifiers ask first, anything else goes on the bill. */
    fun onProductClick(product: ProductCacheEntity) {
        when {
            product.isVariantParent -> _uiState.update { it.copy(choosingVariantOf = product) }
            product.modifierGroups.isNotEmpty() -> _uiState.update { it.copy(choosingModifiersFor = product to null) }
            else -> viewModelScope.launch { addLine(product, null, 1.0) }
        }
    }

    internal suspend fun loadVariants(parent: ProductCacheEntity): List<ProductCacheEntity> =
        database.productCacheDao().getVariants(parent.id).sortedBy { it.variantSort }

    fun pickVariant(variant: ProductCacheEntity) {
        _uiState.update { it.copy(choosingVariantOf = null) }
        onProductClick(variant)
    }

    fun closeVariantPicker() = _uiState.update { it.copy(choosingVariantOf = null) }

    fun addWithModifiers(chosen: List<ChosenModifier>) {
        val (product, unit) = _uiState.value.choosingModifiersFor ?: return
        _uiState.update { it.copy(choosingModifiersFor = null) }
        viewModelScope.launch { addLine(product, unit, 1.0, chosen) }
    }

    fun closeModifierSheet() = _uiState.update { it.copy(choosingModifiersFor = null) }

    /** A scanned code (wedge scanner or camera): exact barcode, SKU, pack barcode or scale label. */
    fun onBarcodeScanned(code: String) {
        viewModelScope.launch {
            val shop = StoreProfile.current
            val scan = database.productCacheDao().resolveBarcode(code, shop.scalePrefix, shop.scaleMode)
            if (scan == null) {
                _uiState.update { it.copy(lastScan = ScanNote("No item with code $code", false, unknownCode = code)) }
                return@launch
            }
            val added = addLine(scan.product, scan.unit, scan.quantity)
            _uiState.update { it.copy(searchQuery = "", lastScan = ScanNote(scan.product.name, added)) }
        }
    }

    /**
     * Adds [qty] of [product] to the active bill: the same product in the same unit with the same
     * choices steps up its line, anything else gets a new priced line. False when stock refused it.
     */
    internal suspend fun addLine(product: ProductCacheEntity, unit: ItemUnit?, qty: Double, modifiers: List<ChosenModifier> = emptyList()): Boolean { writing.withLock {
        val tab = _uiState.value.activeTab ?: return false
        val modifiersJson = ChosenModifier.encode(modifiers)
        // Read from Room, not the state, so a second quick tap finds the line the first one made.
        val same = database.cartTabDao().getItems(tab.tab.id).find {
            it.productId == product.id && it.unitId == unit?.id && it.modifiersJson == modifiersJson && it.batchId == null
        }
        if (same != null) {
            val q = allowedQty(product.id, product.name, product.uom, same.unitFactor, same.id, same.quantity + qty) ?: return false
            database.cartTabDao().updateItem(same.copy(quantity = q))
            return true
        }
        val factor = unit?.factor ?: 1.0
        val q = allowedQty(product.id, product.name, product.uom, factor, null, qty) ?: return false
        val party = _uiState.value.selectedParty
        val price = PricingStore.priceLine(product, unit, q, party, _uiState.value.branchId, null)
        val extra = modifiers.sumOf { it.price }
        database.cartTabDao().insertItem(CartItemEntity(
            id = UUID.randomUUID().toString(), tabId = tab.tab.id, productId = product.id, productName = product.name,
            hsnCode = product.hsnCode, uom = product.uom, quantity = q, unitPrice = price.unitPrice + extra * factor,
            taxRate = product.taxRate, isTaxInclusive = product.isTaxInclusive,
            unitId = unit?.id, unitName = unit?.name ?: "", unitFactor = factor,
            offerDiscount = price.offerDiscount, offerName = price.offerName,
            modifiersJson = modifiersJson, modifierExtra = extra,
            cessRate = product.cessRate, cessPerUnit = product.cessPerUnit,
        ))
        return true
    } }

    /**
     * The quantity a line may have: [qty] while stock lasts (other lines of the product on this
     * bill count too), else what is left; with nothing left the stock-fix modal opens and the
     * answer is null. Untracked items and shops that sell below zero are never capped.
     */
    internal suspend fun allowedQty(productId: String, productName: String, uom: String, unitFactor: Double, lineId: String?, qty: Double): Double? {
        val product = database.productCacheDao().getProductById(productId) ?: return qty
        if (!product.trackInventory || StoreProfile.current.allowNegativeStock) return qty
        val lines = _uiState.value.activeTab?.tab?.id?.let { database.cartTabDao().getItems(it) }.orEmpty()
        val elsewhere = lines.filter { it.productId == productId && it.id != lineId }.sumOf { it.baseQuantity }
        val left = product.currentStock - elsewhere
        if (qty * unitFactor <= left + 1e-9) return qty
        val fits = (left / unitFactor).let { if (product.isLooseUom) floor(it * 1000) / 1000 else floor(it + 1e-9) }
        if (fits > (lines.find { it.id == lineId }?.quantity ?: 0.0)) {
            _uiState.update { it.copy(noticeMessage = "Only ${formatQuantity(left)} $uom of $productName in stock.") }
            return fits
        }
        _uiState.update { it.copy(stockFixTarget = StockFixTarget(productId, productName, uom, product.currentStock)) }
        return null
    }

    fun addCustomCharge(name: String, price: Double, taxRate: Double, isTaxInclusive: Boolean, sacCode: String) {
        val tab = _uiState.value.activeTab ?: return
        _uiState.update { it.copy(showCustomChargeDialog = false) }
        viewModelScope.launch {
            database.cartTabDao().insertItem(CartItemEntity(
                id = UUID.randomUUID().toString(), tabId = tab.tab.id, productName = name.ifBlank { "Charge" },
                hsnCode = sacCode, uom = "NOS", unitPrice = price, taxRate = taxRate, isTaxInclusive = isTaxInclusive,
            ))
        }
    }

    // ── Lines ──

    fun stepItem(item: CartItemEntity, delta: Double) { viewModelScope.launch { stepItemBody(item, delta) } }

    fun deleteItem(item: CartItemEntity) { viewModelScope.launch { database.cartTabDao().deleteItem(item) } }

    fun setItemUnit(line: CartItemEntity, unit: ItemUnit?) {
        viewModelScope.launch {
            val product = line.productId?.let { database.productCacheDao().getProductById(it) } ?: return@launch
            val price = PricingStore.priceLine(product, unit, line.quantity, _uiState.value.selectedParty, _uiState.value.branchId, null)
            database.cartTabDao().updateItem(line.copy(
                unitId = unit?.id, unitName = unit?.name ?: "", unitFactor = unit?.factor ?: 1.0,
                unitPrice = price.unitPrice + line.modifierExtra * (unit?.factor ?: 1.0),
                offerDiscount = price.offerDiscount, offerName = price.offerName, priceLocked = false,
            ))
        }
    }

    /** Batches of a product in this branch, or null when the server can't be reached. */
    suspend fun batchesFor(productId: String): List<BatchDto>? =
        runCatching { apiService.getBatches(productId).takeIf { it.isSuccessful }?.body() }.getOrNull()

    /** Null = earliest expiry, allocated by the server. */
    fun setItemBatch(line: CartItemEntity, batch: BatchDto?) {
        viewModelScope.launch {
            database.cartTabDao().updateItem(line.copy(batchId = batch?.id, batchLabel = batch?.let { "Batch ${it.batchNumber}" } ?: ""))
        }
    }

    // ── Keypad ──

    fun selectItem(index: Int) = _uiState.update {
        it.copy(selectedItemIndex = index, pendingKeypadLineId = null, keypadMode = KeypadMode.QTY, keypadInput = "", showKeypad = true)
    }

    fun openKeypad(product: ProductCacheEntity) {
        val tab = _uiState.value.activeTab ?: return
        viewModelScope.launch { openKeypadForProduct(tab, product) }
    }

    fun setKeypadMode(mode: KeypadMode) = _uiState.update { it.copy(keypadMode = mode, keypadInput = "") }

    fun keypadDigit(d: String) = _uiState.update {
        if (d == "." && "." in it.keypadInput) it else it.copy(keypadInput = (it.keypadInput + d).take(9))
    }

    fun keypadBackspace() = _uiState.update { it.copy(keypadInput = it.keypadInput.dropLast(1)) }

    fun keypadClear() = _uiState.update { it.copy(keypadInput = "") }

    /** Enter: the typed value goes on the line in the current mode; nothing typed just closes. */
    fun keypadEnter() {
        val s = _uiState.value
        val item = s.keypadLine
        val v = s.keypadInput.toDoubleOrNull()
        if (item == null || v == null) { closeKeypad(); return }
        viewModelScope.launch { applyKeypadInput(s.keypadMode, v, item, close = true) }
    }

    /** A keypad chip: applies [value] in [mode] at once and keeps the keypad open. */
    fun keypadApply(mode: KeypadMode, value: Double) {
        val item = _uiState.value.keypadLine ?: return
        viewModelScope.launch { applyKeypadInput(mode, value, item, close = false) }
    }

    fun keypadStep(delta: Double) {
        val item = _uiState.value.keypadLine ?: return
        viewModelScope.launch { quickAdjustQty(item, delta) }
    }

    fun closeKeypad() = _uiState.update { it.copy(showKeypad = false, keypadInput = "", pendingKeypadLineId = null) }

    // ── Stock fix, prescription ──

    /** Saves the counted stock of [BillingUiState.stockFixTarget] as a correction and closes the modal. */
    fun saveStockFix(counted: Double) {
        val t = _uiState.value.stockFixTarget ?: return
        _uiState.update { it.copy(stockFixBusy = true, stockFixError = null) }
        viewModelScope.launch {
            val error = try {
                val resp = apiService.adjustProductStock(t.productId, StockAdjustmentRequest(
                    DeviceBranch.id, "STOCK_ADD", counted - t.currentStock, "Count fixed at the counter",
                ))
                val body = resp.body()
                if (resp.isSuccessful && body != null) {
                    database.productCacheDao().updateStock(t.productId, body.newStock)
                    null
                } else resp.problem()
            } catch (e: Exception) {
                "No connection. The stock was not changed."
            }
            _uiState.update {
                if (error == null) it.copy(stockFixTarget = null, stockFixBusy = false)
                else it.copy(stockFixBusy = false, stockFixError = error)
            }
        }
    }

    fun closeStockFix() = _uiState.update { it.copy(stockFixTarget = null, stockFixError = null) }

    fun openStockFix(p: ProductCacheEntity) =
        _uiState.update { it.copy(stockFixTarget = StockFixTarget(p.id, p.name, p.uom, p.currentStock), stockFixError = null) }

    // ── Sheets and messages of the Sell screen ──

    fun showPartySelector(show: Boolean) = _uiState.update { it.copy(showPartySelector = show) }

    fun showCustomCharge(show: Boolean) = _uiState.update { it.copy(showCustomChargeDialog = show) }

    fun showMobileCart(show: Boolean) = _uiState.update { it.copy(showMobileCartSheet = show) }

    fun dismissMessage() = _uiState.update { it.copy(noticeMessage = null, errorMessage = null, cashDropRecorded = false, cashDropError = null) }

    /**
     * Pay: a bill with Schedule H/H1/X/NDPS lines first needs the patient and doctor (and for
     * H1/X the doctor's registration number); then the payment sheet opens.
     */
    fun openCheckout() {
        viewModelScope.launch {
            val tab = _uiState.value.activeTab ?: return@launch
            val rx = tab.items.mapNotNull { i -> i.productId?.let { database.productCacheDao().getProductById(it) } }
                .filter { it.needsPrescription }
            val needsRegNo = rx.any { it.schedule == "H1" || it.schedule == "X" }
            val t = tab.tab
            if (rx.isNotEmpty() && (t.patientName.isBlank() || t.doctorName.isBlank() || (needsRegNo && t.doctorRegNo.isBlank()))) {
                _uiState.update {
                    it.copy(showPrescriptionDialog = true, prescriptionItems = rx.map { p -> p.name }.distinct(), prescriptionNeedsRegNo = needsRegNo)
                }
            } else {
                _uiState.update { it.copy(showCheckoutModal = true, paymentSheetError = null) }
            }
        }
    }

    fun setPrescription(patient: String, address: String, doctor: String, regNo: String, ref: String) {
        val tabId = _uiState.value.activeTab?.tab?.id ?: return
        viewModelScope.launch {
            writing.withLock {
                val tab = database.cartTabDao().getTab(tabId) ?: return@launch
                database.cartTabDao().updateTab(tab.copy(
                    patientName = patient, patientAddress = address, doctorName = doctor, doctorRegNo = regNo, prescriptionRef = ref,
                ))
            }
            _uiState.update { it.copy(showPrescriptionDialog = false, showCheckoutModal = true, paymentSheetError = null) }
        }
    }

    fun closePrescriptionDialog() = _uiState.update { it.copy(showPrescriptionDialog = false) }

    // ── Checkout helpers ──

    /** A price typed over the list price, a manual discount or a line with no catalogue item needs a manager. */
    internal fun lineNeedsApproval(item: CartItemEntity): Boolean =
        item.priceLocked || item.discountAmount > 0.0 || item.productId == null

    internal suspend fun buildCheckoutRequest(
        tab: TabWithItems, payments: List<RawPaymentInput>, branchId: String, counterId: String, creditApprovalId: String?,
    ): CheckoutRequest {
        // One id per bill, so a retried post can't make the sale twice.
        val uuid = tab.tab.checkoutUuid ?: UUID.randomUUID().toString().also { database.cartTabDao().setCheckoutUuid(tab.tab.id, it) }
        val t = tab.tab
        return CheckoutRequest(
            clientUuid = uuid, branchId = branchId, counterId = counterId, partyId = t.partyId, docType = t.docType,
            items = tab.items.map {
                RawItemInput(
                    it.productId, it.productName, it.hsnCode, it.uom, it.quantity, it.unitPrice, it.discountAmount,
                    it.taxRate, it.isTaxInclusive, checkoutLineApprovals[it.id], it.batchId, it.unitId, it.modifiers.map { m -> m.id },
                )
            },
            payments = payments, customFields = billFields.toMap(), approvalId = creditApprovalId,
            patientName = t.patientName, patientAddress = t.patientAddress, doctorName = t.doctorName,
            doctorRegNo = t.doctorRegNo, prescriptionRef = t.prescriptionRef,
        )
    }

    internal fun handleCheckoutFailure(serverDown: Boolean) = _uiState.update {
        it.copy(
            isCheckingOut = false,
            paymentSheetError = if (serverDown) "The server isn't answering. The bill is kept; try again shortly."
            else "No internet — the bill was not saved. It is kept here; try again.",
        )
    }

    internal fun generateUpiQr(amount: Double, invoiceNumber: String): Bitmap? {
        val ref = UpiLink.billRef(invoiceNumber)
        return StoreProfile.upiLink(amount, ref, "${UpiLink.shortName(StoreProfile.current.displayName)} $ref")?.let { qrBitmap(it) }
    }

    /** Ends the undo window of [invoiceId]; true when the sale stands (it wasn't undone). */
    internal fun settleUndo(invoiceId: String): Boolean {
        val bar = _uiState.value.undoBar
        if (bar == null || bar.invoice.id != invoiceId || bar.busy) return false
        _uiState.update { it.copy(undoBar = null) }
        return true
    }

    /** Exchange on [BillingUiState.exchangeFor]: quantities back per invoice line, new items, how a difference is paid. */
    fun exchange(back: Map<String, Double>, taking: List<Pair<ProductCacheEntity, Double>>, payMode: String, done: (String?, String?) -> Unit) {
        val inv = _uiState.value.exchangeFor ?: return
        viewModelScope.launch {
            val result = try {
                val resp = apiService.exchangeSale(inv.id, mapOf(
                    "returns" to back.filterValues { it > 0.0 }.map { (id, q) -> mapOf("invoice_item_id" to id, "quantity" to q) },
                    "items" to taking.map { (p, q) -> mapOf("product_id" to p.id, "quantity" to q) },
                    "payment_mode" to payMode,
                ))
                val body = resp.body()
                if (resp.isSuccessful && body != null) body.invoiceNumber to null else null to resp.problem()
            } catch (e: Exception) {
                null to "No connection. Nothing was changed."
            }
            if (result.first != null) closeExchange(this@BillingViewModel)
            done(result.first, result.second)
        }
    }
}

/** Which chip the grid shows: "AUTO" opens on "Sold often" when anything sold lately. */
internal fun gridCategory(selected: String?, hasSoldOften: Boolean): String = when (selected) {
    null, "AUTO" -> if (hasSoldOften) "OFTEN" else "ALL"
    else -> selected
}

fun BillingViewModel.closeCashierSwitchDialog() = _uiState.update { it.copy(showCashierSwitchDialog = false) }

fun closeExchange(viewModel: BillingViewModel) = viewModel._uiState.update { it.copy(exchangeFor = null, exchangeLines = emptyList()) }
