/*
 * Pairs an option type's name with its list of string values.
 */
package com.galdavio.pos.data.remote

data class OptionTypeDto(
    val name: String,
    val values: List<String>,
)
