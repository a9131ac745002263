package com.galdavio.pos.data.remote

/** One named amount of a report breakdown. */
data class NamedValue(val name: String, val value: String = "0")
