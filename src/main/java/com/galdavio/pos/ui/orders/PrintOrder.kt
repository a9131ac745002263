package com.galdavio.pos.ui.orders

import android.content.Context

import com.galdavio.pos.data.remote.ApiClient

/**
 * Prints a Purchase or Sales Order by opening its print page.
 * Reports an error on the view model if the page couldn't be opened.
 */
internal suspend fun printOrder(
    vm: OrdersViewModel,
    context: Context,
    isSales: Boolean,
    orderId: String
) {
    // Any order that isn't a sales order is printed through the purchase module's path.
    val module = if (isSales) "sales" else "purchase"
    val opened = ApiClient.openPrintPage(context, "/app/orders/$module/$orderId/print/")
    // A failed open only reports an error and nothing here retries it.
    if (!opened) vm.setError("Couldn't open the order to print. Try again.")
}
