/*
 * Waits delayMs, with no wait when it is zero or negative, then runs the shop fetch through go and
 * stores the result in shops.
 */
package com.galdavio.pos.ui.field

import kotlinx.coroutines.delay

suspend fun FieldViewModel.loadShopsDelayed(delayMs: Long) {
    if (delayMs > 0L) {
        delay(delayMs)
    }
    go({ fetchFieldShops(it) }) { shops = it }
}
