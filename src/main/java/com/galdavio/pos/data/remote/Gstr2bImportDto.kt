/*
 * Holds the period plus read and new counts from Gson.
 */
package com.galdavio.pos.data.remote

data class Gstr2bImportDto(val period: String, val read: Int, val new: Int)
