/*
 * Pairs a code string with a message string, and both can be left out when constructing it.
 */
package com.galdavio.pos.data.remote

data class GstProblem(val code: String = "", val message: String = "")
