/*
 * Holds one pending entry; date and value stay plain strings.
 */
package com.galdavio.pos.data.remote

data class EWayPending(
    val kind: String,
    val id: String,
    val number: String,
    val date: String,
    val value: String,
)
