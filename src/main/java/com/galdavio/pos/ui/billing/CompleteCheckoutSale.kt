package com.galdavio.pos.ui.billing

import com.google.gson.Gson
import com.galdavio.pos.data.local.dao.TabWithItems
import com.galdavio.pos.data.local.entities.InvoiceEntity
import com.galdavio.pos.data.remote.RawPaymentInput
import com.galdavio.pos.ui.components.formatQuantity
import com.galdavio.pos.util.DiagnosticsLogger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.update

/**
 * The online "post the sale" step of checkout:
 * manager-approve overridden lines (self-approval where permitted, else a PIN
 * gate parked for the dialog), build the request, call the API, and route
 * every outcome — success (local caches, shift totals, undo bar or invoice
 * view, stock), the business-rule errors the cashier must fix (day closed,
 * shift not open, B2C identity, credit limits), server and network failures,
 * plus a diagnostics event.
 */
suspend fun BillingViewModel.completeCheckoutSale(tab: TabWithItems, payments: List<RawPaymentInput>, branchId: String, counterId: String, tenderAmount: Double, creditApprovalId: String?, checkoutStartedAt: Long) {
        val lineApprovalsNeeded = tab.items.filter { lineNeedsApproval(it) }
        // A blank stored approval id counts as missing, so only lines without a usable approval
        // are gated.
        val missingLineApprovals = lineApprovalsNeeded.filter { checkoutLineApprovals[it.id].isNullOrBlank() }
        if (missingLineApprovals.isNotEmpty()) {
            if (isCurrentCashierManager()) {
                for (it in missingLineApprovals) {
                    // Each line gets its own self-approval. One failure aborts the whole checkout,
                    // but ids already granted stay in checkoutLineApprovals and are reused on the
                    // next attempt.
                    val id = selfApproval("PRICE_OVERRIDE")
                    if (id != null) checkoutLineApprovals[it.id] = id
                    else { _uiState.update { it.copy(isCheckingOut = false, errorMessage = "Couldn't approve the price change. Check the connection.") }; return }
                }
            } else {
                // Park the checkout until a manager approves the lines in the PIN dialog.
                pendingCheckoutArgs = BillingViewModel.PendingCheckoutArgs(payments, branchId, counterId, tenderAmount, creditApprovalId)
                // The PIN dialog approves exactly these lines. Nothing has been posted yet, so
                // resuming replays the checkout from the parked args.
                pendingApprovalItemIds = missingLineApprovals.map { it.id }
                _uiState.update {
                    it.copy(
                        isCheckingOut = false,
                        showManagerPinDialog = true,
                        managerPinPurpose = ManagerPinPurpose.LINE_APPROVALS,
                        managerPinActionTitle = "Manager approval: line overrides",
                        managerPinActionDescription = "Approve the price override, discount or custom line on this bill.",
                    )
                }
                return
            }
        }

        val grandTotal = _uiState.value.grandTotal
        val request = buildCheckoutRequest(tab, payments, branchId, counterId, creditApprovalId)
        var posted = false

        try {
            val response = apiService.createInvoice(request)
            if (response.isSuccessful && response.body() != null) {
                val createdInvoice = response.body()!!
                posted = true

                // 1. Delete Tab from Local Room DB
                database.cartTabDao().deleteTabById(tab.tab.id)
                // Approvals are cleared only after the server accepts the sale, so any failed
                // attempt keeps them for a retry.
                checkoutLineApprovals.keys.removeAll(tab.items.map { it.id }.toSet())

                // Resolve cashier name deterministically
                val resolvedCashierName = when {
                    // Fallback order: server value, the current cashier's display name, the active
                    // shift's cashier, then "Cashier".
                    !createdInvoice.cashierName.isNullOrBlank() -> createdInvoice.cashierName
                    _uiState.value.currentCashier?.displayName != null -> _uiState.value.currentCashier!!.displayName!!
                    _uiState.value.activeShift != null -> _uiState.value.activeShift!!.cashierName
                    else -> "Cashier"
                }

                val enrichedInvoice = createdInvoice.copy(
                    cashierName = resolvedCashierName
                )

                // 2. Cache the invoice in the local InvoiceDao; the summary falls back to the tab's lines
                val summary = enrichedInvoice.items.joinToString(", ") { "${it.productName} x${formatQuantity(it.quantity)}" }.ifEmpty {
                    // If the server returns no items, the tab's lines are used, for example "Tea
                    // x2, Cake x1".
                    tab.items.joinToString(", ") { "${it.productName} x${formatQuantity(it.quantity)}" }
                }
                database.invoiceDao().insertInvoice(
                    InvoiceEntity(
                        id = enrichedInvoice.id,
                        invoiceNumber = enrichedInvoice.invoiceNumber,
                        invoiceDate = enrichedInvoice.invoiceDate,
                        docType = enrichedInvoice.docType,
                        partyName = enrichedInvoice.partyName ?: tab.tab.partyName,
                        paymentStatus = enrichedInvoice.paymentStatus,
                        status = enrichedInvoice.status,
                        grandTotal = enrichedInvoice.grandTotal,
                        itemsSummary = summary,
                        rawJson = Gson().toJson(enrichedInvoice),
                        createdAt = System.currentTimeMillis()
                    )
                )

                // 3. Add this sale's cash and UPI takings to the local active shift
                val cashIncome = payments.filter { it.paymentMode == "CASH" }.sumOf { it.amount }
                val upiIncome = payments.filter { it.paymentMode == "UPI" }.sumOf { it.amount }
                val currentDbShift = database.shiftDao().getActiveShift()
                // Only CASH and UPI amounts go into shift totals. A sale paid only by other modes
                // skips the shift write.
                if (currentDbShift != null && (cashIncome > 0.0 || upiIncome > 0.0)) {
                    database.shiftDao().updateShift(
                        currentDbShift.copy(
                            cashSales = currentDbShift.cashSales + cashIncome,
                            upiSales = currentDbShift.upiSales + upiIncome
                        )
                    )
                }

                // One-tap save: confirm quietly through the undo bar instead of
                // opening the invoice view. Estimates always open their view.
                val saveFast = oneTapSave && tab.tab.docType != "ESTIMATE"
                // The one-tap flag is used up by this sale, so the next sale opens the invoice
                // view unless the flag is set again.
                oneTapSave = false

                // Estimates get no undo bar. The bar prints afterwards only on a one-tap save with
                // the PRINT after-save choice.
                val undo = if (tab.tab.docType != "ESTIMATE") com.galdavio.pos.ui.billing.UndoBar(enrichedInvoice, tab.tab, tab.items, printAfter = saveFast && afterSave.value == "PRINT") else null
                if (saveFast) {
                    afterSave.value = null
                    billFields.clear()
                    _uiState.update { it.copy(
                        searchQuery = "",
                        paymentModeSelection = "AUTO",
                        showCheckoutModal = false,
                        paymentSheetError = null,
                        isCheckingOut = false,
                        upiQrBitmap = null,
                        undoBar = undo,
                        tendered = 0.0,
                    ) }
                } else {
                    // In the invoice-view path the undo bar is not shown; it is kept in
                    // pendingUndo.
                    pendingUndo = undo
                    // Tendered keeps what cash did not cover: 500 tendered against 420 cash leaves
                    // 80. A UPI QR is generated only when creditAmount is above 0.004.
                    _uiState.update { it.copy(
                    showCheckoutModal = false,
                    paymentSheetError = null,
                    isCheckingOut = false,
                    lastCompletedInvoice = enrichedInvoice,
                    tendered = (tenderAmount - cashIncome).coerceAtLeast(0.0),
                    upiQrBitmap = if (enrichedInvoice.creditAmount > 0.004)
                        generateUpiQr(enrichedInvoice.creditAmount, enrichedInvoice.invoiceNumber) else null,
                ) }
                }

                // Refresh local Shift parameters dynamically
                syncActiveShift()

                // 4. Perform Auto Stock Adjustment locally for reactive UI (Live update)
                if (tab.tab.docType != "ESTIMATE") {
                    // Lines without a product id change no stock. Stock drops by baseQuantity, not
                    // by the entered quantity.
                    tab.items.filter { !it.productId.isNullOrBlank() }.forEach { item ->
                        database.productCacheDao().adjustStock(item.productId!!, -item.baseQuantity)
                    }
                }

                DiagnosticsLogger.log("sale_completed", mapOf(
                    "invoice" to enrichedInvoice.invoiceNumber,
                    "items" to enrichedInvoice.items.size,
                    "ms" to (System.currentTimeMillis() - checkoutStartedAt),
                    "doc" to tab.tab.docType,
                    "modes" to payments.joinToString("+") { it.paymentMode },
                ))
            } else if (response.code() >= 500) {
                // Any 5xx is reported as the server being down. Other non-success codes are parsed
                // below as rule rejections.
                handleCheckoutFailure(serverDown = true)
            } else {
                // Rejected by the server: the error body carries a message and a rule code.
                val errBody = try { response.errorBody()?.string() } catch (_: Exception) { null }
                // An unreadable or missing error body still reaches the when, and an unknown or
                // null code falls to the generic message.
                val (detail, code) = parseCheckoutError(errBody)
                when (code) {
                    "DAY_CLOSED" -> {
                        _uiState.update { it.copy(isCheckingOut = false, errorMessage = detail) }
                    }
                    "SHIFT_NOT_OPEN", "SHIFT_LEFT_OPEN" -> {
                        // The local view of the shift drifted from the server; refresh it.
                        syncActiveShift()
                        _uiState.update { it.copy(isCheckingOut = false, errorMessage = detail) }
                    }
                    "B2C_LARGE_NEEDS_CUSTOMER", "B2C_LARGE_NEEDS_ADDRESS" -> {
                        // Park the checkout and ask for the customer's identity.
                        pendingCheckoutArgs = BillingViewModel.PendingCheckoutArgs(payments, branchId, counterId, tenderAmount, null)
                        // The parked args carry a null creditApprovalId, so resuming after the
                        // identity prompt does not resend the earlier credit approval.
                        _uiState.update {
                            it.copy(
                                isCheckingOut = false,
                                identityPrompt = (code ?: "") to detail,
                            )
                        }
                    }
                    "CREDIT_LIMIT_EXCEEDED", "CREDIT_DAYS_EXCEEDED" -> {
                        // Park the checkout until the credit rule is overridden.
                        pendingCheckoutArgs = BillingViewModel.PendingCheckoutArgs(payments, branchId, counterId, tenderAmount, null)
                        // The credit approval id is parked as null here too, so a resumed checkout
                        // uses only the override that follows this prompt.
                        _uiState.update {
                            it.copy(
                                isCheckingOut = false,
                                creditLimitError = detail,
                            )
                        }
                    }
                    else -> _uiState.update { it.copy(isCheckingOut = false, errorMessage = "Checkout rejected: $detail") }
                }
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            // Network errors and any other exception thrown before the server accepts the sale
            // are reported with serverDown = false.
            if (posted) {
                _uiState.update { it.copy(isCheckingOut = false, showCheckoutModal = false, errorMessage = "The sale was saved, but this device couldn't finish updating.") }
            } else {
                handleCheckoutFailure(serverDown = false)
            }
        }
}
