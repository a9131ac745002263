/*
 * Submits an order. On success it clears the draft, shows the confirmation page and reloads the
 * shop, today and visit data; on failure it sets error instead.
 */
package com.galdavio.pos.ui.field

import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.FieldShopDto
import com.galdavio.pos.data.remote.problem
import java.util.UUID
import java.util.concurrent.CancellationException

suspend fun FieldViewModel.sendOrder(body: Map<String, Any?>, shop: FieldShopDto) {
    try {
        val r = ApiClient.growth().fieldSendOrder(body)
        val order = r.body()
        // Success needs both a 2xx status and a parsed body, so a 2xx reply with no body is
        // reported as a problem.
        if (r.isSuccessful && order != null) {
            lines.clear()
            orderNotes = ""
            deliveryDate = ""
            quote = null
            draftShopId = null
            // A fresh key for the next order.
            orderUuid = UUID.randomUUID().toString()
            // Leave the order builder and show the confirmation.
            stack = stack.dropLastWhile { it is FieldPage.TakeOrder } + FieldPage.OrderSent(order)
            reloadShop(shop.id)
            loadToday()
            findVisit(shop)
        } else {
            error = fix(problem(r))
        }
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        error = "No internet — try again"
    }
    busy = false
}
