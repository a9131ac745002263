/*
 * Pairs a required access string with a required refresh string.
 */
package com.galdavio.pos.data.remote

data class LoginResponse(
  val access: String,
  val refresh: String,
)
