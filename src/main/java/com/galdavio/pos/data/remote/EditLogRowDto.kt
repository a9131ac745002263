/*
 * One log row; its optional voucher id uses JSON key voucher_id.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class EditLogRowDto(
    val at: String,
    val kind: String,
    val who: String,
    val detail: String,
    @SerializedName("voucher_id") val voucherId: String? = null,
)
