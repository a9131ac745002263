/*
 * Wire shape of one modifier option; its id may be absent and its price defaults to zero.
 */
package com.galdavio.pos.data.remote

data class ModifierOptionDto(
    val id: String? = null,
    val name: String,
    val price: Double = 0.0,
)
