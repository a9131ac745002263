/*
 * Holds one month's status and its due, paid and left amounts, each kept as a map from a string
 * key to a value.
 */
package com.galdavio.pos.data.remote

data class StatutoryRegister(
    val month: String = "",
    val status: String = "",
    val due: Map<String, Double> = emptyMap(),
    val paid: Map<String, Double> = emptyMap(),
    val left: Map<String, Double> = emptyMap()
)
