package com.galdavio.pos.data.remote

/** A state the sign-up form offers. */
data class SignupState(val code: String, val name: String)
