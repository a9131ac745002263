/*
 * Holds one named line whose quantity and value stay strings; uom defaults to empty.
 */
package com.galdavio.pos.data.remote

data class LossItem(
    val name: String,
    val quantity: String,
    val uom: String = "",
    val value: String,
)
