/*
 * Holds, as one immutable value, everything the back-office screen shows: tab selections, per-flow
 * busy flags and messages, dialog visibility, GST report results and the purchase invoice being
 * drafted. Updates come from building a new instance, normally with copy, so fields are replaced
 * rather than mutated. Some defaults are read from outside the class when a constructor call omits
 * them: the branch from DeviceBranch.id, input tax credit eligibility from StoreProfile.current,
 * and both purchase dates from the device clock. Tab and sub-tab fields are bare Int indices
 * starting at 0.
 */
package com.galdavio.pos.ui.backoffice

import com.galdavio.pos.data.local.entities.PartyCacheEntity
import com.galdavio.pos.data.local.entities.ProductCacheEntity
import com.galdavio.pos.data.remote.GstSettlePlan
import com.galdavio.pos.data.remote.Gstr1Table12Response
import com.galdavio.pos.data.remote.Gstr1Table13Response
import com.galdavio.pos.data.remote.Gstr1Table4Response
import com.galdavio.pos.data.remote.Gstr3bResponse
import com.galdavio.pos.data.remote.PurchaseHsnReport
import com.galdavio.pos.data.remote.PurchaseInvoiceResponse
import com.galdavio.pos.data.store.DeviceBranch
import com.galdavio.pos.data.store.StoreProfile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * copy passes every current value through, so a default expression runs only when a constructor
 * call leaves that parameter out. The two purchase dates therefore keep the day the state was
 * first built, and showing a later day needs an explicit value or a fresh instance. Each date
 * default creates its own SimpleDateFormat with pattern yyyy-MM-dd and Locale.US, so the string
 * keeps that digit form whatever the device locale is. purchaseRoundOff is a nullable Double while
 * freight defaults to 0.0, so an unset round-off stays distinct from an explicit zero. The
 * quick-restock quantity starts at 1.0, not zero.
 */
data class BackOfficeUiState(
    val selectedTab: Int = 0,
    val isSubmittingInward: Boolean = false,
    val inwardSuccessMessage: String? = null,
    val inwardErrorMessage: String? = null,
    // Messages for the screen's toasts and the adjustment dialog.
    val error: String? = null,
    val message: String? = null,
    val errorMessage: String? = null,
    val successMessage: String? = null,

    // ── Quick-Restock Dialog ────────────────────────────────────────────
    val showQuickRestock: Boolean = false,
    val quickRestockProduct: ProductCacheEntity? = null,
    val quickRestockVendor: PartyCacheEntity? = null,
    val quickRestockQty: Double = 1.0,
    val quickRestockBillNo: String = "",
    val quickRestockPrice: Double = 0.0,
    val quickRestockTaxRate: Double = 0.0,
    val quickRestockError: String? = null,
    val quickRestockSaving: Boolean = false,

    // Stock Adjustment
    val isSubmittingAdjustment: Boolean = false,
    val adjustmentSuccessMessage: String? = null,
    val adjustmentErrorMessage: String? = null,
    val selectedProductForAdjustment: ProductCacheEntity? = null,
    val showAdjustmentDialog: Boolean = false,

    // Inventory screen state
    val inventorySearchQuery: String = "",
    val inventoryFilterLowStockOnly: Boolean = false,
    val inventoryStockFilter: InventoryStockFilter = InventoryStockFilter.All,

    // GST Section
    val gstSubTab: Int = 0,
    val gstMonthsBack: Int = 1,         // 0=current month, 1=last month
    val isLoadingGst: Boolean = false,
    val gstr1Table12: Gstr1Table12Response? = null,
    val gstr1Table13: Gstr1Table13Response? = null,
    val gstr1Table4: Gstr1Table4Response? = null,
    val gstr3bSummary: Gstr3bResponse? = null,
    val gstErrorMessage: String? = null,
    // ── Settle Taxes ────────────────────────────────────────────────────
    val showGstSettle: Boolean = false,
    val gstSettlePlan: GstSettlePlan? = null,
    val gstSettleBusy: Boolean = false,
    val gstSettleError: String? = null,

    // Barcode
    val selectedProductForLabel: ProductCacheEntity? = null,
    val showBarcodeLabelDialog: Boolean = false,

    // ── Purchase / GRN ──────────────────────────────────────────────────
    val purchaseSubTab: Int = 0,
    val defaultBranchId: String? = DeviceBranch.id,
    val draftInvoiceId: String? = null,
    val purchaseVendor: PartyCacheEntity? = null,
    val purchaseVendorInvoiceNumber: String = "",
    val purchaseInvoiceDate: String = SimpleDateFormat(
        "yyyy-MM-dd", Locale.US
    ).format(Date()),
    val purchaseReceivedDate: String = SimpleDateFormat(
        "yyyy-MM-dd", Locale.US
    ).format(Date()),
    // Restaurants default to no input tax credit.
    val purchaseIsItcEligible: Boolean = !StoreProfile.current.isRestaurant,
    val purchaseFreightCharges: Double = 0.0,
    val purchaseRoundOff: Double? = null,
    val purchaseExpenseLedgerId: String? = null,
    val purchaseHsnSummary: PurchaseHsnReport? = null,
    val purchasePaidAmount: Double = 0.0,
    val purchasePaymentMode: String = "CASH",
    val purchasePaidLedgerId: String? = null,
    val purchaseNotes: String = "",
    val purchaseItems: List<InwardItemDraft> = emptyList(),
    val purchaseDraftsList: List<PurchaseInvoiceResponse> = emptyList(),
    val purchaseHistoryList: List<PurchaseInvoiceResponse> = emptyList(),
    val isLoadingPurchases: Boolean = false,
    val isSavingDraft: Boolean = false,
    val isFinalizingPurchase: Boolean = false,
    val completedPurchaseInvoice: PurchaseInvoiceResponse? = null,
    val showPurchaseSuccessDialog: Boolean = false,
)
