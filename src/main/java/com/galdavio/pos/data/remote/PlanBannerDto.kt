/*
 * Holds a plan banner's tone and text as two required strings.
 */
package com.galdavio.pos.data.remote

data class PlanBannerDto(
    val tone: String,
    val text: String,
)
