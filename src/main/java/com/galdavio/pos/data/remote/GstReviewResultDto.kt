/*
 * Reads a review reply: the updated entries and a left count, both nullable.
 */
package com.galdavio.pos.data.remote

data class GstReviewResultDto(
    val updated: List<GstReviewDoneDto>? = null,
    val left: Int? = null,
)
