/*
 * Setup checklist payload; every field is nullable and defaults to null.
 */
package com.galdavio.pos.data.remote

data class SetupChecklistDto(
    val steps: List<SetupStepDto>? = null,
    val left: Int? = null,
    val show: Boolean? = null,
)
