/*
 * Pairs the name of an item that failed a change with its error message.
 */
package com.galdavio.pos.data.remote

data class BulkChangeFailure(val name: String, val error: String)
