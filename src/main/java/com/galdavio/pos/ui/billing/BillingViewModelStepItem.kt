/*
 * Applies a quantity step to a cart line: a result of zero or below deletes the line, and an
 * increase on a line with a productId is capped by allowedQty. For example, quantity 1 with delta
 * -1 gives 0, so the line is deleted.
 */
package com.galdavio.pos.ui.billing

import com.galdavio.pos.data.local.entities.CartItemEntity

internal suspend fun BillingViewModel.stepItemBody(item: CartItemEntity, delta: Double) {
    var newQty = item.quantity + delta
    if (newQty <= 0) {
        database.cartTabDao().deleteItem(item)
        return
    }
    if (delta > 0 && item.productId != null) {
        // A null from allowedQty skips the update, so the line keeps its old quantity.
        val capped = allowedQty(item.productId, item.productName, item.uom, item.unitFactor, item.id, newQty)
            ?: return
        newQty = capped
    }
    database.cartTabDao().updateItem(item.copy(quantity = newQty))
}
