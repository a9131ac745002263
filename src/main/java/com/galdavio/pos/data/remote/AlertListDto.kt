/*
 * Wraps a list of alerts together with an unread count, both nullable.
 */
package com.galdavio.pos.data.remote

data class AlertListDto(
    val unread: Int?,
    val results: List<AlertDto>?,
)
