/*
 * Serializes the purchase draft to JSON and saves it under the "purchase" key. The draft holds the
 * vendor id, the invoice number, and the product id, quantity, price and tax of each line.
 */
package com.galdavio.pos.ui.backoffice

import com.google.gson.Gson
import com.galdavio.pos.data.store.DeviceBranch
import kotlinx.coroutines.flow.FlowCollector

internal object PurchaseDraftSaver : FlowCollector<Triple<String?, String?, List<InwardItemDraft>>> {
    override suspend fun emit(value: Triple<String?, String?, List<InwardItemDraft>>) {
        val (vendorId, invoiceNo, items) = value
        // With no vendor and no items, null is saved instead of JSON, even if an invoice number
        // was typed.
        val json = if (vendorId == null && items.isEmpty()) null else {
            Gson().toJson(
                mapOf(
                    "vendor" to vendorId,
                    "number" to invoiceNo,
                    "items" to items.map {
                        mapOf(
                            "product" to it.product.id,
                            "qty" to it.quantity,
                            "price" to it.unitPrice,
                            "tax" to it.taxRate
                        )
                    }
                )
            )
        }
        DeviceBranch.saveDraft("purchase", json)
    }
}
