/*
 * Optional kind and id pair; both fields default to null when omitted.
 */
package com.galdavio.pos.data.remote

data class RegisterLinkDto(
    val kind: String? = null,
    val id: String? = null,
)
