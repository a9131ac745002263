package com.galdavio.pos.data.remote

/** Branch entry of a registration payload. */
data class RegisterBranchDto(
    val id: String,
    val name: String,
    val quantity: Double = 0.0,
)
