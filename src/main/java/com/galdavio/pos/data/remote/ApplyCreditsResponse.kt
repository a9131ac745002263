package com.galdavio.pos.data.remote

/** Result of applying credits. */
data class ApplyCreditsResponse(val applied: Double? = null, val count: Int? = null)
