/*
 * Carries three optional amounts; any missing JSON key stays null.
 */
package com.galdavio.pos.data.remote

data class HandoverCheckDto(
    val expected: Double? = null,
    val counted: Double? = null,
    val difference: Double? = null,
)
