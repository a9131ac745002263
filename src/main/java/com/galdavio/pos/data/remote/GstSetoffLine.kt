/*
 * Holds one set-off line: credit and paid text fields plus an optional amount.
 */
package com.galdavio.pos.data.remote

data class GstSetoffLine(
    val credit: String? = null,
    val paid: String? = null,
    val amount: Double? = null,
)
