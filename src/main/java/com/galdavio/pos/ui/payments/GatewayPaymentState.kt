/*
 * Converts a paid bill request for one checkout into a captured payment, or returns null.
 */
package com.galdavio.pos.ui.payments

import com.galdavio.pos.data.remote.PaymentRequestDto

fun PaymentRequestDto.capturedFor(checkoutUuid: String): CapturedGatewayPayment? {
    if (purpose != "BILL" || status != "PAID" || this.checkoutUuid != checkoutUuid) return null
    if (!invoiceId.isNullOrBlank()) return null
    // Non-numeric, infinite, NaN, zero or negative amounts give null.
    val amount = paidAmount.toDoubleOrNull()?.takeIf { it.isFinite() && it > 0 } ?: return null
    return CapturedGatewayPayment(id, amount, paymentId.ifBlank { "UPI-$id" })
}
