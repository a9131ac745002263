/*
 * Holds a gateway payment's request id, paid amount and reference.
 */
package com.galdavio.pos.ui.payments

data class CapturedGatewayPayment(
    val requestId: String,
    val amount: Double,
    val reference: String,
)
