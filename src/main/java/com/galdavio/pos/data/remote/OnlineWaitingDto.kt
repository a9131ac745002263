package com.galdavio.pos.data.remote

/** Customers waiting on the shop's online queue. */
data class OnlineWaitingDto(
    val count: Int = 0,
    val enabled: Boolean = false,
    val link: String? = null,
    val latest: OnlineLatestDto? = null,
)
