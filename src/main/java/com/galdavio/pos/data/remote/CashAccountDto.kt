/*
 * Holds one cash account and its balance; Gson reads JSON used_by into usedBy.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class CashAccountDto(val id: String, val name: String, val balance: Double, @SerializedName("used_by") val usedBy: String)
