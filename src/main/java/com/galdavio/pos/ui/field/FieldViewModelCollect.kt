/*
 * Posts a collection. On success it swaps the trailing Collect pages for a Receipt page, then
 * reloads the shop, today's list and the shop's visit.
 */
package com.galdavio.pos.ui.field

import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.FieldShopDto
import com.galdavio.pos.data.remote.problem
import java.util.UUID
import java.util.concurrent.CancellationException

/** The collect call; on success, show the receipt and refresh the shop, today's list and its visit. */
suspend fun FieldViewModel.collectShop(body: Map<String, Any?>, shop: FieldShopDto) {
    try {
        val r = ApiClient.growth().fieldCollect(body)
        val b = r.body()
        if (r.isSuccessful && b != null) {
            // collectUuid gets a new value only on success, so failed attempts keep the previous
            // one.
            collectUuid = UUID.randomUUID().toString()
            // Only trailing Collect pages are dropped, so [A, Collect, Collect] becomes [A,
            // Receipt].
            val kept = stack.dropLastWhile { it is FieldPage.Collect }
            setStack(kept + FieldPage.Receipt(b, shop.phone))
            reloadShop(shop.id)
            loadToday()
            findVisit(shop)
        } else setError(fix(r.problem()))
    } catch (e: CancellationException) {
        // Cancellation is rethrown so it is not shown as a network error.
        throw e
    } catch (e: Exception) {
        setError("No internet — try again")
    }
    setBusy(false)
}
