package com.galdavio.pos.data.remote

/** Request body {reason} for reversing a voucher. */
data class ReverseRequest(val reason: String)
