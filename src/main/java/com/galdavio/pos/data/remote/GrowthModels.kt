package com.galdavio.pos.data.remote

// Tiny util: parses a numeric string, 0.0 when null or unparsable.
internal fun String?.num(): Double = this?.toDoubleOrNull() ?: 0.0
@JvmName("numOf")
internal fun num(v: String?): Double = v.num()
