/*
 * Holds a number, contact name and estimated total read from JSON by Gson.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * The estimated total is kept as a String, so any arithmetic needs explicit parsing.
 */
data class OnlineLatestDto(val number: String, @SerializedName("contact_name") val contactName: String, @SerializedName("estimated_total") val estimatedTotal: String)
