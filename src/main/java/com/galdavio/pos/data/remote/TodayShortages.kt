/*
 * Holds a shortage count and total, both nullable and defaulting to null.
 */
package com.galdavio.pos.data.remote

data class TodayShortages(val count: Int? = null, val total: Double? = null)
