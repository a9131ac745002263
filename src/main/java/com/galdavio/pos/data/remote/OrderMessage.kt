/*
 * Pairs a message text with a phone number that may be null.
 */
package com.galdavio.pos.data.remote

data class OrderMessage(
    val message: String,
    val phone: String?,
)
