/*
 * Launches a coroutine that parses the invoice's stored JSON, opens a new cart tab and inserts one
 * priced cart line for each item whose product is still cached. Party and products are looked up
 * by id in the local caches, and PricingStore recalculates each line for the current branch.
 * Finally the UI switches to the new tab and closes the sales-history dialog.
 */
package com.galdavio.pos.ui.billing

import androidx.lifecycle.viewModelScope
import com.google.gson.JsonParser
import com.galdavio.pos.data.local.entities.CartItemEntity
import com.galdavio.pos.data.local.entities.CartTabEntity
import com.galdavio.pos.data.local.entities.InvoiceEntity
import com.galdavio.pos.data.store.PricingStore
import com.galdavio.pos.data.store.StoreProfile
import java.util.UUID
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// ── Estimate → bill: re-price a saved invoice ────────────────────────────
//
// Prices/tax are recomputed against the cached catalogue and the bill's
// party. Items no longer in the cache are skipped and counted in a notice.

/** Re-prices a compact estimate into a fresh bill. */
internal fun BillingViewModel.billEstimate(invoice: InvoiceEntity) = viewModelScope.launch {
    val shop = StoreProfile.current
    // JSON that fails to parse or is not an object ends the coroutine before any tab is created.
    val payload = runCatching { JsonParser.parseString(invoice.rawJson).asJsonObject }
        .getOrNull() ?: return@launch
    // A missing or JSON-null party, or an id not found in the cache, leaves the tab without a
    // party.
    val partyId = payload.get("party")?.takeIf { !it.isJsonNull }?.asString
    val party = partyId?.let { database.partyCacheDao().getById(it) }
    val tab = CartTabEntity(
        id = UUID.randomUUID().toString(),
        title = "From ${invoice.invoiceNumber}",
        partyId = party?.id,
        docType = shop.defaultDocType,
        isGst = shop.chargesTax(shop.defaultDocType),
    )
    // The tab is inserted before its items, so every line can reference tab.id.
    database.cartTabDao().insertTab(tab)
    var missing = 0
    // With no items array the new tab stays empty and no notice is shown.
    payload.getAsJsonArray("items")?.forEach { el ->
        val o = el.asJsonObject
        val pid = o.get("product")?.takeIf { !it.isJsonNull }?.asString
        val product = pid?.let { database.productCacheDao().getProductById(it) }
        if (product == null) { missing++; return@forEach }
        // base_quantity wins when present and non-null; otherwise quantity is read.
        val qty = (o.get("base_quantity")?.takeIf { !it.isJsonNull }
            ?: o.get("quantity")).asDouble
        // Prices come from current pricing for this party and branch rather than the invoice's
        // stored amounts.
        val priced = PricingStore.priceLine(
            product, null, qty, party, _uiState.value.branchId, null,
        )
        database.cartTabDao().insertItem(CartItemEntity(
            id = UUID.randomUUID().toString(),
            tabId = tab.id, productId = product.id, productName = product.name,
            hsnCode = product.hsnCode, uom = product.uom, quantity = qty,
            unitPrice = priced.unitPrice,
            taxRate = product.taxRate, isTaxInclusive = product.isTaxInclusive,
            offerDiscount = priced.offerDiscount, offerName = priced.offerName,
            cessRate = product.cessRate, cessPerUnit = product.cessPerUnit,
        ))
    }
    // The notice is replaced only when something was skipped: two missing products give "2 item(s)
    // from the estimate are no longer in your list."
    _uiState.update {
        it.copy(
            activeTabId = tab.id, selectedPage = 0, showSalesHistoryDialog = false,
            noticeMessage = if (missing > 0) "$missing item(s) from the estimate " +
                "are no longer in your list." else it.noticeMessage,
        )
    }
}
