/*
 * Data class holding the single refresh string sent as a request body.
 */
package com.galdavio.pos.data.remote

data class RefreshRequest(
    val refresh: String,
)
