package com.galdavio.pos.ui.billing

import com.galdavio.pos.data.local.entities.CartItemEntity

/** Quick-adjust a cart item qty by delta; a qty of zero or less removes the line. */
internal suspend fun BillingViewModel.quickAdjustQty(item: CartItemEntity, delta: Double) {
    val newQty = item.quantity + delta
    // For example, qty 1 with delta -1 gives 0 and deletes the line. The keypad closes because its
    // target is gone.
    if (newQty <= 0) {
        database.cartTabDao().deleteItem(item)
        closeKeypad()
        return
    }
    // Increases of a product line are checked by allowedQty; a null result leaves the line as is.
    val pid = item.productId
    val cappedQty = if (delta > 0 && pid != null)
        allowedQty(pid, item.productName, item.uom, item.unitFactor, item.id, newQty) ?: return
    else newQty
    // The stored qty is allowedQty's result, not always newQty.
    database.cartTabDao().updateItem(item.copy(quantity = cappedQty))
}
