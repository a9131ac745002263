package com.galdavio.pos.ui.orders

import com.galdavio.pos.data.remote.GrowthApi
import com.galdavio.pos.data.remote.PurchaseOrderDto
import com.galdavio.pos.data.store.DeviceBranch

/** Posts a credit vendor bill for the PO's vendor; a blank invoice date is sent as null. */
internal suspend fun receivePo(
    api: GrowthApi,
    po: PurchaseOrderDto,
    invoiceNo: String,
    invoiceDate: String,
    lines: List<Map<String, Any?>>
) = api.purchaseBill(
    mapOf<String, Any?>(
        "vendor_id" to po.vendor,
        "vendor_invoice_number" to invoiceNo,
        "invoice_date" to invoiceDate.ifBlank { null },
        "branch_id" to DeviceBranch.id,
        "payment_mode" to "CREDIT",
        "items" to lines
    )
)
