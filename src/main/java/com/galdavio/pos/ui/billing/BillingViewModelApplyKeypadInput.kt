/*
 * Applies a number typed on the keypad to one cart line, choosing by keypad mode whether it sets
 * quantity, unit price or discount, and writes the change through the cart DAO. When close is true
 * it then clears the input and hides the keypad.
 */
package com.galdavio.pos.ui.billing

import com.galdavio.pos.data.local.entities.CartItemEntity
import com.galdavio.pos.ui.components.KeypadMode
import kotlinx.coroutines.flow.update

internal suspend fun BillingViewModel.applyKeypadInput(
    mode: KeypadMode,
    inputVal: Double,
    item: CartItemEntity,
    close: Boolean,
) {
    // Quantity to write back; only set on the QTY path when the line is kept
    var rem: Double? = null
    when (mode) {
                // A quantity of zero or below deletes the line, so rem stays null and no
                // write-back follows.
                KeypadMode.QTY -> if (inputVal <= 0.0) {
                    database.cartTabDao().deleteItem(item)
                } else {
                    val productId = item.productId
                    // Lines with no product id keep the typed quantity; others take whatever
                    // allowedQty returns.
                    rem = if (productId == null) inputVal
                    else allowedQty(productId, item.productName, item.uom, item.unitFactor, item.id, inputVal)
                }
                // A manual price clears any offer discount and name and locks the price.
                KeypadMode.PRICE  -> database.cartTabDao().updateItem(
                    item.copy(unitPrice = inputVal, offerDiscount = 0.0, offerName = "", priceLocked = true)
                )
                KeypadMode.DISC_PERCENT -> {
                    val base = item.quantity * item.unitPrice
                    // The percent is stored as an amount on the line total: 3 × 50.0 at 10 gives
                    // 15.0.
                    val discAmt = base * (inputVal / 100.0)
                    database.cartTabDao().updateItem(item.copy(discountAmount = discAmt))
                }
                KeypadMode.DISC_AMOUNT  -> database.cartTabDao().updateItem(item.copy(discountAmount = inputVal))
            }
    // The QTY write-back is built from the original item, after the when has picked rem.
    rem?.let { database.cartTabDao().updateItem(item.copy(quantity = it)) }
    if (close) _uiState.update { it.copy(keypadInput = "", showKeypad = false) }
}
