/*
 * Records one skipped entry by number, party and reason, all required strings.
 */
package com.galdavio.pos.data.remote

data class SkippedDto(
    val number: String,
    val party: String,
    val reason: String,
)
