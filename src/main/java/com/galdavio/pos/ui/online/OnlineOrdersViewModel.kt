package com.galdavio.pos.ui.online

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.galdavio.pos.data.remote.SalesOrderDto
import com.galdavio.pos.ui.components.ApiViewModel

/**
 * The owner's online-order inbox: open orders and recent history,
 * and the shop's four moves on one order.
 */
class OnlineOrdersViewModel : ApiViewModel() {

    var open by mutableStateOf<List<SalesOrderDto>>(emptyList())       // awaiting action — the inbox
    var done by mutableStateOf<List<SalesOrderDto>>(emptyList())       // fulfilled or cancelled — recent history

    fun load() {
        // Partly handled orders stay in the inbox next to open ones.
        call({ it.onlineOrders(status = "OPEN,PARTIAL") }, onSuccess = { open = it.results })
        // History failures stay silent, so only the inbox fetch can raise an error. The history
        // keeps at most the first 30 results.
        call({ it.onlineOrders(status = "FULFILLED,CANCELLED") }, onError = { }, onSuccess = { done = it.results.take(30) })
    }

    /** What went wrong on the last call, shown above the orders. */
    val lastError: String? get() = error

    /** One step on: confirm, then ready for pickup (or, with [out], out for delivery), then handed over. */
    fun advance(o: SalesOrderDto, out: Boolean) = when (o.stage) {
        "NEW" -> stage(o, "ACCEPTED", "Order confirmed.")
        "ACCEPTED" -> if (out) stage(o, "OUT", "Out for delivery.") else stage(o, "READY", "Ready for pickup.")
        else -> stage(o, "DONE", if (o.fulfilment == "DELIVERY") "Delivered." else "Picked up.")
    }

    /** Moves the order to another stage and shows [said] once it is done. */
    fun stage(o: SalesOrderDto, stage: String, said: String) =
        call({ it.orderStage(o.id, mapOf("stage" to stage)) }) { setMessage(said); load() }

    /** Bills the order; the reply lists the billed and the skipped orders. */
    fun bill(o: SalesOrderDto, mode: String, counterId: String?) =
        call({ it.billSalesOrders(mapOf("ids" to listOf(o.id), "payment_mode" to mode, "counter_id" to counterId)) }) { r ->
            // Both lists reload whether the order was billed or skipped; first, as a reload clears the error.
            load()
            if (r.billed.isNotEmpty()) setMessage("Billed as ${r.billed.first().invoiceNumber}. Reprint it from Bills.")
            else setError(r.skipped.firstOrNull()?.reason ?: "Couldn't bill this order.")
        }

    fun cancel(o: SalesOrderDto) =
        call({ it.cancelSalesOrder(o.id) }) { setMessage("Order cancelled."); load() }

    /** Replaces the order's items and asks the shop to call the customer about it. */
    fun change(o: SalesOrderDto, items: List<Map<String, Any?>>, done: () -> Unit) =
        call({ it.changeSalesOrder(o.id, mapOf("items" to items)) }) {
            setMessage("${o.number} changed. Call ${o.contactName ?: "the customer"} to tell them.")
            // Inside this block, done is the callback parameter, which hides the history list. It
            // runs only after the change succeeds, before both lists reload.
            done(); load()
        }
}
