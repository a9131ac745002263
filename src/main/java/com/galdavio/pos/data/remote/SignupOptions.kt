/*
 * Bundles signup settings: whether a code is needed, plus lists of states and kinds.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * needCode defaults to false and both lists default to empty.
 */
data class SignupOptions(
    @SerializedName("need_code") val needCode: Boolean = false,
    val states: List<SignupState> = emptyList(),
    val kinds: List<SignupKind> = emptyList(),
)
