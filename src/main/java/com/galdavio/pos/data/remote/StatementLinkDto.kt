/*
 * Pairs nullable kind and id strings, each defaulting to null when absent.
 */
package com.galdavio.pos.data.remote

data class StatementLinkDto(
    val kind: String? = null,
    val id: String? = null
)
