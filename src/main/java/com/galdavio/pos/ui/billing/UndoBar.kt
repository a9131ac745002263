package com.galdavio.pos.ui.billing

import com.galdavio.pos.data.local.entities.CartItemEntity
import com.galdavio.pos.data.local.entities.CartTabEntity
import com.galdavio.pos.data.remote.InvoiceResponse

/**
 * The submitted invoice together with the bill it came from, kept so the
 * sale can be undone.
 */
data class UndoBar(
    val invoice: InvoiceResponse,
    val tab: CartTabEntity,
    val items: List<CartItemEntity>,
    val printAfter: Boolean,
    val upiQrUrl: String? = null,
    val busy: Boolean = false
)
