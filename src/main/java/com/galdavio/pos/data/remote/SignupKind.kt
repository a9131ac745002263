/*
 * Pairs a signup kind key with a label and an optional hint.
 */
package com.galdavio.pos.data.remote

data class SignupKind(val key: String, val label: String, val hint: String = "")
