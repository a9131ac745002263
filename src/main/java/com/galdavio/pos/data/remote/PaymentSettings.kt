/*
 * Groups gateway and messaging settings into one value; both are required.
 */
package com.galdavio.pos.data.remote

data class PaymentSettings(
    val gateway: GatewaySettings,
    val messaging: MessagingSettings
)
