/*
 * Holds one import category's key, display title and hint text.
 */
package com.galdavio.pos.ui.imports

internal data class Kind(
    val key: String,
    val title: String,
    val hint: String,
)
