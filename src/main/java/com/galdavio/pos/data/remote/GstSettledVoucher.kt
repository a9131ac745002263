/*
 * Identifies one voucher by id, number, date and type, each optional.
 */
package com.galdavio.pos.data.remote

data class GstSettledVoucher(
    val id: String? = null,
    val number: String? = null,
    val date: String? = null,
    val type: String? = null
)
