/*
 * Holds one modifier option's id, name and price, which defaults to zero.
 */
package com.galdavio.pos.data.local.entities

data class ModifierOptionLite(
    val id: String,
    val name: String,
    val price: Double = 0.0,
)
