/*
 * Response holding an access string; refresh defaults to null when not given.
 */
package com.galdavio.pos.data.remote

data class RefreshResponse(
    val access: String,
    val refresh: String? = null,
)
