package com.galdavio.pos.data.remote

/** Request body {reason} for reopening a closed financial year. */
data class YearReopenRequest(val reason: String)
