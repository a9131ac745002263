package com.galdavio.pos.ui.billing

import com.galdavio.pos.data.local.dao.TabWithItems
import com.galdavio.pos.data.local.entities.CartItemEntity
import com.galdavio.pos.data.local.entities.ProductCacheEntity
import com.galdavio.pos.data.store.PricingStore
import com.galdavio.pos.ui.components.KeypadMode
import java.util.UUID
import kotlinx.coroutines.flow.update

/**
 * Opens the keypad in QTY mode for a product. If the product is already in the cart as a
 * direct item (no unit), the keypad targets that line. Otherwise, once allowedQty permits it,
 * the product is added at qty 1 and the keypad targets the new line.
 */
internal suspend fun BillingViewModel.openKeypadForProduct(tab: TabWithItems, product: ProductCacheEntity) {
    // Only direct lines (no unitId) are matched; a line of the same product in another unit is
    // left alone and a new line is added.
    val existingIdx = tab.items.indexOfFirst { it.productId == product.id && it.unitId == null }
    if (existingIdx >= 0) {
        // pendingKeypadLineId stays null because this path creates no line.
        _uiState.update {
            it.copy(
                keypadMode = KeypadMode.QTY,
                keypadInput = "",
                selectedItemIndex = existingIdx,
                showKeypad = true,
                pendingKeypadLineId = null
            )
        }
        return
    }
    // A null result means qty 1 is not allowed, so nothing is inserted and the keypad stays
    // closed.
    allowedQty(product.id, product.name, product.uom, 1.0, null, 1.0) ?: return
    val party = tab.tab.partyId?.let { database.partyCacheDao().getById(it) }
    val price = PricingStore.priceLine(product, null, 1.0, party, _uiState.value.branchId, null)
    val item = CartItemEntity(
        id = UUID.randomUUID().toString(),
        tabId = tab.tab.id,
        productId = product.id,
        productName = product.name,
        hsnCode = product.hsnCode,
        uom = product.uom,
        quantity = 1.0,
        unitPrice = price.unitPrice,
        taxRate = product.taxRate,
        isTaxInclusive = product.isTaxInclusive,
        offerDiscount = price.offerDiscount,
        offerName = price.offerName,
        cessRate = product.cessRate,
        cessPerUnit = product.cessPerUnit
    )
    database.cartTabDao().insertItem(item)
    // The new line is taken to be appended, so its index is the old size: 3 items gives index 3.
    _uiState.update {
        it.copy(
            keypadMode = KeypadMode.QTY,
            keypadInput = "",
            selectedItemIndex = tab.items.size,
            showKeypad = true,
            pendingKeypadLineId = item.id
        )
    }
}
