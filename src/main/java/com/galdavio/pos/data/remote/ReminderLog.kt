/*
 * Records the outcome of one reminder sent to a party, read from snake_case JSON.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class ReminderLog(val party: String, val amount: String, val channel: String, val ok: Boolean, val error: String, val automatic: Boolean, @SerializedName("sent_at") val sentAt: String)
