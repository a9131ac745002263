package com.galdavio.pos.ui.orders

import com.galdavio.pos.data.remote.GrowthApi
import com.galdavio.pos.data.remote.InvoiceResponse
import java.util.UUID
import retrofit2.Response

/** Check out the given lines for one party with a single payment. */
internal suspend fun GrowthApi.billCheckout(
    branchId: String, partyId: String, docType: String,
    lines: List<Map<String, Any?>>, mode: String, total: Double,
): Response<InvoiceResponse> = checkout(
    mapOf(
        "client_uuid" to UUID.randomUUID().toString(),
        "branch_id" to branchId,
        "party_id" to partyId,
        "doc_type" to docType,
        "items" to lines.map { mapOf("product_name" to "x", "unit_price" to 0) + it },
        "payments" to listOf(mapOf("payment_mode" to mode, "amount" to total)),
    )
)
