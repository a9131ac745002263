/*
 * Response holding an optional applied value as a String, null when absent.
 */
package com.galdavio.pos.data.remote

data class AdjustAdvanceResponse(val applied: String? = null)
