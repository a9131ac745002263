/*
 * One payment applied to a bill: mode, amount, optional tendered cash, reference and ids.
 */
package com.galdavio.pos.ui.billing

data class AppliedPaymentItem(
    val mode: String,
    val amount: Double,
    val tenderAmount: Double = 0.0,
    val referenceNumber: String = "",
    val paymentRequestId: String? = null,
    val ledgerId: String? = null
)
