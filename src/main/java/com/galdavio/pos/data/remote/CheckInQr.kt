/*
 * Pairs a code with its expires_in lifetime, which defaults to 30 when none is given.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class CheckInQr(val code: String,
                     @SerializedName("expires_in") val expiresIn: Int = 30)
