/*
 * Pairs an optional id with an optional name, both defaulting to null.
 */
package com.galdavio.pos.data.remote

data class FieldWho(val id: String? = null, val name: String? = null)
