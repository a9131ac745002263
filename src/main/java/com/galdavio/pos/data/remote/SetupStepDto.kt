/*
 * One checklist step; every field is nullable and defaults to null.
 */
package com.galdavio.pos.data.remote

data class SetupStepDto(
    val key: String? = null,
    val label: String? = null,
    val href: String? = null,
    val done: Boolean? = null,
)
