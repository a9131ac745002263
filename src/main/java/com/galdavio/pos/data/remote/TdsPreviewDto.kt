/*
 * Every field has a default; amount is a String that defaults to "0", and section defaults to
 * null.
 */
package com.galdavio.pos.data.remote

data class TdsPreviewDto(val applies: Boolean = false, val amount: String = "0", val note: String = "", val section: String? = null)
