/*
 * Wraps a single amount, which defaults to zero when no argument is given.
 */
package com.galdavio.pos.data.remote

data class GstValue(val value: Double = 0.0)
