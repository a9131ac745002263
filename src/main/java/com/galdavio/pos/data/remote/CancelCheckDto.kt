/*
 * Holds a cancel check: can_cancel flag plus problem messages, both nullable.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class CancelCheckDto(@SerializedName("can_cancel") val canCancel: Boolean? = null, val problems: List<String>? = null)
