package com.galdavio.pos.data.remote

/** Request body {username, password} for auth/token/. */
data class LoginRequest(val username: String, val password: String)
