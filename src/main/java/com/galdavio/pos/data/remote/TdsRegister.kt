/*
 * Holds TdsRow entries, a String total and depositBy, read from deposit_by; sections may be absent
 * and defaults to null.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class TdsRegister(
    val rows: List<TdsRow>,
    val total: String,
    @SerializedName("deposit_by") val depositBy: String,
    val sections: List<TdsSection>? = null,
)
