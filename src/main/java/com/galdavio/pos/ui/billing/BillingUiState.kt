package com.galdavio.pos.ui.billing

import com.galdavio.pos.data.local.dao.TabWithItems
import com.galdavio.pos.util.ServerMath
import com.galdavio.pos.data.local.entities.ActiveShiftEntity
import com.galdavio.pos.data.local.entities.CartItemEntity
import com.galdavio.pos.data.local.entities.InvoiceEntity
import com.galdavio.pos.data.local.entities.ItemUnit
import com.galdavio.pos.data.local.entities.PartyCacheEntity
import com.galdavio.pos.data.local.entities.ProductCacheEntity
import com.galdavio.pos.data.remote.CreditNoteLine
import com.galdavio.pos.data.remote.InvoiceResponse
import com.galdavio.pos.data.remote.PartyDetailDto
import com.galdavio.pos.data.remote.SalesReturnResponse
import com.galdavio.pos.data.remote.ShiftDto
import com.galdavio.pos.data.remote.UserDto
import com.galdavio.pos.data.remote.ZReportResponse
import com.galdavio.pos.ui.components.KeypadMode
import com.galdavio.pos.ui.scanner.ScanNote
import java.math.BigDecimal

/**
 * Builds one ServerMath line per item. Fixed cess scales with base quantity, for example 2.0 per
 * unit × 3 = 6.0.
 */
fun serverLines(tab: TabWithItems): List<ServerMath.Line> =
    tab.items.map { item ->
        ServerMath.line(
            gross = item.calculateLineTotal(),
            taxRate = item.taxRate,
            taxInclusive = item.isTaxInclusive,
            charged = tab.tab.isGst,
            cessRate = item.cessRate,
            cessFixed = item.cessPerUnit * item.baseQuantity,
        )
    }

fun tabGrandTotal(tab: TabWithItems): Double =
    ServerMath.grandTotal(serverLines(tab)).toDouble()

/**
 * Immutable UI snapshot that is replaced through copy(). The getters in the class body are
 * recomputed on every read from tabs, activeTabId and selectedParty. Because they are not
 * constructor properties, they never take part in equals, hashCode or copy.
 */
data class BillingUiState(
    val exchangeFor: InvoiceEntity? = null,
    val exchangeLines: List<ReturnLineUi> = emptyList(),

    val choosingVariantOf: ProductCacheEntity? = null,

    // Modifier picker — opens when adding a line whose product has
    // attached modifier groups. Paired with the chosen unit so the
    // modifier dialog knows which unit the line is for.
    val choosingModifiersFor: Pair<ProductCacheEntity, ItemUnit?>? = null,

    // Tabs
    val tabs: List<TabWithItems> = emptyList(),
    val activeTabId: String = "",

    // Product search & category tab
    val searchQuery: String = "",
    val selectedCategory: String = "AUTO",
    val searchResults: List<ProductCacheEntity> = emptyList(),

    // Party
    val selectedParty: PartyCacheEntity? = null,

    // Keypad
    val keypadMode: KeypadMode = KeypadMode.QTY,
    val keypadInput: String = "",
    val selectedItemIndex: Int = 0,

    // Modals
    val showCheckoutModal: Boolean = false,
    /** Non-null → the checkout modal is in QR (UPI) mode: it shows the
     *  customer's payment amount instead of cash Paid/Change. */
    val checkoutUpiAmount: Double? = null,
    /** Error shown inside the payment sheet (network, server down). */
    val paymentSheetError: String? = null,
    /** Payment mode picked on the sheet; "AUTO" = the remembered one. */
    val paymentModeSelection: String = "AUTO",
    /** Cash tendered beyond the cash part of the bill, for "Change due". */
    val tendered: Double = 0.0,
    /** UPI QR for what is still to pay on the last bill. */
    val upiQrBitmap: android.graphics.Bitmap? = null,
    /** B2C rule hit at checkout: (code, message) asking for the customer's identity. */
    val identityPrompt: Pair<String, String>? = null,
    val showPartySelector: Boolean = false,
    val showKeypad: Boolean = false,
    val showMobileCartSheet: Boolean = false,
    val showCustomChargeDialog: Boolean = false,
    val showCreateItemDialog: Boolean = false,
    val editingItem: ProductCacheEntity? = null,
    val pendingKeypadLineId: String? = null,

    // Shift management
    val showShiftOpenDialog: Boolean = false,
    val showShiftCloseDialog: Boolean = false,
    val showPettyExpenseDialog: Boolean = false,
    val showCashDropDialog: Boolean = false,
    val cashDropRecorded: Boolean = false,
    val cashDropError: String? = null,
    val showShiftManageSheet: Boolean = false,
    val activeShift: ActiveShiftEntity? = null,

    // Z-report (partial shift close)
    val lastZReport: ZReportResponse? = null,

    // Loading & Counter
    val isCheckingOut: Boolean = false,
    val branchId: String? = null,
    val counterId: String? = null,
    val counterCode: String = "",
    // Shift gate state.
    val shiftState: ShiftState = ShiftState.CHECKING,
    // User-visible reason when shift open or sync fails.
    val shiftError: String? = null,
    // Non-null when a prior cashier left an open shift on this counter
    // (NOT ours).
    val leftOpenShift: ShiftDto? = null,
    /** Server's machine code for [shiftError]. */
    val shiftErrorCode: String? = null,
    /** Re-entry guard for Start Shift. Mirrors [isCheckingOut]. */
    val isOpeningShift: Boolean = false,
    // Dynamic-UPI QR image URL shown on the customer screen.
    val upiQrUrl: String? = null,
    /** Last successfully placed invoice, in SERVER format (id/invoiceNo/
     *  grandTotal/paymentMode). */
    val lastCompletedInvoice: InvoiceResponse? = null,

    // Generic timed undo snackbar (held bill, recovered offline sale…)
    val undoBar: UndoBar? = null,

    // Kept so the receipt screen can show "Change due ₹…".
    val lastChangeDue: Double = 0.0,
    // Camera-scanner feedback. Transient.
    val lastScan: ScanNote? = null,

    val showSalesHistoryDialog: Boolean = false,
    /** Page of the billing screen (0 = the bill). */
    val selectedPage: Int = 0,
    val showSalesReturnDialog: Boolean = false,
    val selectedInvoiceForReturn: InvoiceEntity? = null,
    val returnLines: List<ReturnLineUi> = emptyList(),
    val lastCreditNote: SalesReturnResponse? = null,
    val lastCreditNoteInvoice: InvoiceEntity? = null,
    val lastCreditNoteLines:   List<CreditNoteLine> = emptyList(),
    val isSyncingInvoices: Boolean = false,

    // ── Step-up manager PIN ──────────────────
    // Generic: one dialog serves every gated action. The
    // [managerPinPurpose] tells what the confirmed PIN is for.
    val showManagerPinDialog: Boolean = false,
    val managerPinPurpose: ManagerPinPurpose = ManagerPinPurpose.GENERAL,
    /** Override-the-CTA title or description per call site. Empty
     *  string = use the default purpose-specific copy. */
    val managerPinActionTitle: String = "",
    val managerPinActionDescription: String = "",
    /** Error from the last PIN attempt (incorrect PIN, locked,
     *  network) — null when fresh / successful. */
    val pinErrorMessage: String? = null,
    /** The past bill that the manager PIN is asked to cancel (Bills tab). */
    val cancelFor: InvoiceEntity? = null,

    /** Credit-limit error parked by a checkout rejection. */
    val creditLimitError: String? = null,

    /** Set when checkout is blocked because the selected party needs
     *  fixing (detailId to fix, server message). While non-null the
     *  party-fix dialog is shown so the cashier completes the profile inline. */
    val partyFixNeeded: Pair<String, String>? = null,

    /** Editable snapshot of the flagged party's detail, edited in place
     *  by the cashier. */
    val partyFixEditing: PartyDetailDto? = null,
    /** True while the party update is in flight. */
    val partyFixBusy: Boolean = false,
    /** Error from the last load/save attempt (stays in the dialog so the
     *  cashier can correct and retry). */
    val partyFixError: String? = null,

    // ── Cashier shift ─────────────────────────────────
    /** The cashier currently operating the terminal. Null until resolved
     *  or when no person is behind the token. */
    val currentCashier: UserDto? = null,
    /** Staff list backing the start-shift "Who's opening this shift?" picker.
     *  Empty → fall back to "signed-in user". */
    val staffUsers: List<UserDto> = emptyList(),
    val showCashierSwitchDialog: Boolean = false,
    val isTerminalLocked: Boolean = false,

    // ── Prescription schedule ──────────────────────────────
    /** True while the Schedule-H/X gate is open (cart needs an Rx dialog
     *  or a doctor reg no before it can be sold). */
    val showPrescriptionDialog: Boolean = false,
    /** Names of cart items flagged Schedule H/X. */
    val prescriptionItems: List<String> = emptyList(),
    /** At least one flagged line is still missing a doctor reg no. */
    val prescriptionNeedsRegNo: Boolean = false,

    // ── Blind-stock one-shot fix ──────────────────────────────────────
    /** Non-null opens the fix-stock modal for that line: "here's what I
     *  have → set it and continue" (or mark sold-out). */
    val stockFixTarget: StockFixTarget? = null,
    /** True while the one-shot adjust-stock round-trip is in flight. */
    val stockFixBusy: Boolean = false,
    /** Surfaced inside the fix modal when the count is rejected. */
    val stockFixError: String? = null,

    // Snackbar messages
    val noticeMessage: String? = null,
    // ── Stock-conflict recovery ──────────────────────────────────────
    // Which line the server rejected at checkout. Null when the cart is clean.
    val errorStockProductId: String? = null,
    val errorMessage: String? = null,
    val returnError: String? = null,

    // When true, the start-shift dialog closes the shift on behalf
    // of the departing cashier.
    val shiftCashierIsOwner: Boolean = false,

    // Inline error for the petty-expense modal (manager PIN wrong / forbidden).
    val pettyExpenseError: String? = null,
) {
    /** The tab matching [activeTabId], else the first tab. */
    val activeTab: TabWithItems? get() = tabs.find { it.tab.id == activeTabId } ?: tabs.firstOrNull()

    // Quantities are summed as Double so fractional units add up, e.g. 1.5 + 2.0 gives 3.5. This
    // can differ from lineCount, which counts rows.
    val totalItemCount: Double get() = activeTab?.items?.sumOf { it.quantity } ?: 0.0
    // Counts cart rows, not products, so one product split across two lines counts as 2.
    val lineCount: Int get() = activeTab?.items?.size ?: 0

    /** The line the keypad edits: the line it just added, else the selected row. */
    val keypadLine: CartItemEntity? get() = activeTab?.items?.let { items ->
        pendingKeypadLineId?.let { id -> items.find { it.id == id } } ?: items.getOrNull(selectedItemIndex)
    }

    /** Your quantity of each product in the ACTIVE cart, keyed by productId. */
    val cartQuantities: Map<String, Double> get() =
        activeTab?.items.orEmpty()
            .filter { !it.productId.isNullOrBlank() }
            .groupBy { it.productId!! }
            .mapValues { (_, lines) -> lines.sumOf { it.quantity } }

    /** Sum of each line's own lineTotal. See CartItemEntity.calculateLineTotal(). */
    val subtotal: Double get() = activeTab?.items?.sumOf { it.calculateLineTotal() } ?: 0.0

    /** GST shown beside the grand total — summed from the per-line
     *  server breakdown of the active tab. */
    val totalGst: Double get() = activeTab
        ?.let { serverLines(it).fold(BigDecimal.ZERO) { a, l -> a.add(l.tax) } }
        ?.toDouble() ?: 0.0

    /** Customer-facing grand total for this cart, via [tabGrandTotal]. */
    val grandTotal: Double
        get() = activeTab?.let { tabGrandTotal(it) } ?: 0.0

    /** GST label for the bill panel — "GST (included)" when every taxable
     *  line is tax-inclusive (or there is none); "GST (added)" when every
     *  taxable line adds tax on top; plain "GST" for a mixed cart. */
    val gstLabel: String get() {
        // Lines with a zero tax rate are dropped so they never turn a cart into "mixed". A null
        // active tab gives an empty list here rather than null.
        val withGst = activeTab?.items?.filter { it.taxRate > 0.0 }.orEmpty()
        return when {
            // A cart with no taxed lines, or no active tab at all, falls into this branch, so a
            // zero-tax cart still reads "GST (included)". For example, taxed lines [inclusive,
            // inclusive] give "included", [exclusive] gives "added", and [inclusive, exclusive]
            // gives plain "GST".
            withGst.isEmpty() || withGst.all { it.isTaxInclusive } -> "GST (included)"
            // Only reached when at least one taxed line exists and not all of them are inclusive,
            // so none being inclusive means every taxed line adds tax on top.
            withGst.none { it.isTaxInclusive } -> "GST (added)"
            else -> "GST"
        }
    }

    /** HSN coverage warning for the bill panel. Returns null (no banner) on a
     *  non-GST tab, when the customer has no GSTIN, or when every line has
     *  HSN. Otherwise names up to three missing-HSN items. */
    val hsnWarning: String? get() {
        // Comparing with `!= true` also returns null when there is no active tab, not just when
        // the tab is non-GST.
        if (activeTab?.tab?.isGst != true) return null
        // No customer GSTIN → no HSN warning.
        if (selectedParty?.gstin.isNullOrBlank()) return null
        // Blank counts as missing, so an HSN of only whitespace still triggers the warning.
        val missing = activeTab?.items.orEmpty().filter { it.hsnCode.isBlank() }
        // With no missing HSN the banner is suppressed even for a GST customer.
        if (missing.isEmpty()) return null
        // At most three names are listed and the rest are not counted. Five missing lines show
        // only the first three names in cart order. The same product on two lines appears twice.
        val names = missing.take(3).joinToString(", ") { it.productName }
        return "HSN needed on a GST bill: $names"
    }
}
