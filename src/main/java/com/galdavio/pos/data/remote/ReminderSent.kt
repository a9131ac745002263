/*
 * Reports whether a reminder went out, with its amount and link as text.
 */
package com.galdavio.pos.data.remote

data class ReminderSent(val sent: Boolean, val amount: String, val link: String)
