package com.galdavio.pos.data.remote

/** Request body carrying the payment mode changes. */
data class PaymentModesRequest(
    val modes: List<PaymentModeChange>
)
